package com.ai.util.remote;

import com.ai.bayes.model.Condition;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.ai.util.resource.Constants;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * A scenario of a BN server as last read: ID, name, goal, status and the observed nodes with their
 * states. Built and refreshed from the server's JSON view of the scenario.
 */
public class RemoteScenarioStatus {
	private Long m_id;
	private String m_name;
	private ScenarioGoal m_scenarioGoal;
	private ScenarioStatus m_scenarioStatus;
	private ArrayList<Pair<String, String>> m_nodesInGivenState;

	public RemoteScenarioStatus(JSONObject scenario) {
		update(scenario);
	}

	/**
	 * Takes the values of a GET /scenarios/{id} answer.
	 */
	void update(JSONObject scenario) {
		// The ID is read as a Long, the type json-simple gives integral numbers; any other type
		// throws ClassCastException.
		m_id = (Long) scenario.get("ID");
		m_name = (String) scenario.get(Constants.name);
		m_scenarioGoal = JSONBayesUtil.getTestScenarioGoal(scenario);
		m_scenarioStatus = ScenarioStatus.getStatus((String) scenario.get(Constants.status));
		// A new list on every update, so a refresh drops nodes that are no longer observed, and a
		// list taken earlier keeps the old state.
		m_nodesInGivenState = new ArrayList<Pair<String, String>>();
		// The nodes array must be present; a missing key throws NullPointerException.
		for (Object obj : (Iterable) scenario.get(Constants.nodes)) {
			JSONObject node = (JSONObject) obj;
			// A missing or non-boolean "observed" value counts as not observed.
			if (Boolean.TRUE.equals(node.get("observed"))) {
				m_nodesInGivenState.add(new Pair<String, String>((String) node.get(Constants.name), (String) node.get(Constants.state)));
			}
		}
	}

	public Long getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public ScenarioGoal getScenarioGoal() {
		return m_scenarioGoal;
	}

	public Condition getCondition() {
		return m_scenarioGoal.getCondition();
	}

	/**
	 * The target node, null for a scenario without condition.
	 */
	public String getTargetNode() {
		// The condition is checked first, so a scenario without one yields null rather than asking
		// the goal.
		return getCondition() == null ? null : m_scenarioGoal.getTargetNode();
	}

	/**
	 * Polling period in seconds.
	 */
	public int getRefreshRate() {
		return m_scenarioGoal.getPollingFrequency();
	}

	public ScenarioStatus getScenarioStatus() {
		return m_scenarioStatus;
	}

	public ArrayList<Pair<String, String>> getNodesInGivenState() {
		return m_nodesInGivenState;
	}
}
