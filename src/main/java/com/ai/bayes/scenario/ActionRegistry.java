/*
 * Builds, once per network, a map from each node to its repair action plugin and to the states
 * that trigger it, read from the node's JSON "action" property. The constructor does all parsing
 * and plugin lookup, and later lookups only read the two concurrent maps. Both maps use the same
 * node key, so a node is in both or in neither.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPluginFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The repair actions of a network's nodes, from each node's "action" property
 * {"name":..,"properties":{..},"states":[..]}: an action is returned for its triggering states only.
 */
public class ActionRegistry {
    private static final Log m_log = LogFactory.getLog(ActionRegistry.class);

    private final Map<String, BNActionPlugin> m_actions = new ConcurrentHashMap<String, BNActionPlugin>();
    private final Map<String, List<?>> m_states = new ConcurrentHashMap<String, List<?>>();

    public ActionRegistry(BayesianNetwork bayesianNetwork) {
        for (String node : bayesianNetwork.getAllNodesWithActions()) {
            try {
                JSONObject definition = (JSONObject) new JSONParser().parse(BayesPropertiesUtil.getStringValue(bayesianNetwork.getProperties(node), "action"));
                BNActionPlugin action = BNSensorPluginFactory.getPluginManager().getAction((String) definition.get("name"));
                List<?> states = (List<?>) definition.get("states");
                // A definition without a known plugin name or without a "states" array is skipped,
                // so lookups for that node return null.
                if (action == null || states == null) {
                    m_log.warn("no action or no triggering state for the node " + node + ": " + definition);
                    continue;
                }
                Map<?, ?> properties = (Map<?, ?>) definition.get("properties");
                if (properties != null) {
                    for (Map.Entry<?, ?> e : properties.entrySet()) {
                        // Keys are turned into strings and values are passed as parsed, so JSON
                        // numbers arrive as Long or Double.
                        action.setProperty(e.getKey().toString(), e.getValue());
                    }
                }
                // Both puts come last, so a failure earlier in the loop leaves neither map holding
                // the node.
                m_actions.put(node, action);
                m_states.put(node, states);
            } catch (Exception e) {
                // Any failure, such as bad JSON or a value of the wrong type, drops only this node
                // and the loop goes on.
                m_log.warn("action of the node " + node + " not read: " + e);
            }
        }
    }

    /** The node's action when the state is one of its triggering states, else null. */
    public RepairAction getRepairAction(String node, String state, double probability) {
        // The probability is ignored: only the state decides.
        return getRepairAction(node, state);
    }

    public RepairAction getRepairAction(String node, String state) {
        // A null node returns early, since ConcurrentHashMap.get throws on a null key.
        List<?> states = node == null ? null : m_states.get(node);
        // contains uses equals, so the state must match a string of the JSON array exactly, case
        // included.
        return states != null && states.contains(state) ? m_actions.get(node) : null;
    }
}
