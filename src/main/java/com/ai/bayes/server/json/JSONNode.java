package com.ai.bayes.server.json;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.util.resource.Constants;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * One node as JSON: its name and states and, when taken from a network, its most likely state
 * and whether the node is observed.
 */
public class JSONNode implements JSONAware {
	/**
	 * json-simple's JSONObject is a HashMap, so key order in the output is not fixed.
	 */
	private final JSONObject m_obj = new JSONObject();

	public JSONNode(String nodeName, String[] states) {
		m_obj.put(Constants.name, nodeName);
		m_obj.put(Constants.states, JSONBayesUtil.arrayToJSONArray(states));
	}

	public JSONNode(BayesianNetwork bayesianNetwork, String node) {
		// The states come from the network, so both constructors write the same name and states
		// fields.
		this(node, bayesianNetwork.getStates(node));
		m_obj.put(Constants.state, bayesianNetwork.getMostLikelyState(node));
		m_obj.put("observed", bayesianNetwork.isNodeObserved(node));
	}

	@Override
	public String toJSONString() {
		return m_obj.toJSONString();
	}
}
