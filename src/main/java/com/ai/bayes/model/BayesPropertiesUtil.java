/*
 * Reads, filters and rewrites the "key = value" strings in a node's property Vector, where a key
 * is the trimmed text before the first '='. Lookups return the first matching entry. addProperty
 * removes every entry with the same key before appending, so keys written through it stay unique.
 * Sensor and action entries hold the JSON object built by plugin(), and getSensorName parses it
 * back. Writes go through getProperties, which rejects names that are not nodes of the network.
 */
package com.ai.bayes.model;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and edits the "key = value" property entries of the network's nodes, which live on the
 * graph's nodes (ContentsChanceNode.getVariableProperties()). Sensors and actions are stored as
 * JSON text: {"name":..,"properties":{..}} and, for actions, "states":[..].
 */
public class BayesPropertiesUtil {

	private static final Log m_log = LogFactory.getLog(BayesPropertiesUtil.class);

	/** The value of the first entry with this key, or null. */
	public static String getStringValue(Vector properties, String key) {
		for (Object o : properties) {
			String entry = o.toString();
			int i = entry.indexOf('=');
			// An entry with no '=' or starting with '=' (i <= 0) never matches; "cost = 2.5" gives
			// key "cost" and value "2.5".
			if (i > 0 && entry.substring(0, i).trim().equals(key))
				return entry.substring(i + 1).trim();
		}
		return null;
	}

	public static double getDouble(Vector properties, String key, double defaultValue) {
		String value = getStringValue(properties, key);
		// A value that is not a number throws NumberFormatException instead of falling back to the
		// default.
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	/** The plugin name of the node's "sensor" or "action" (kind), or null. */
	public static String getSensorName(BayesianNetwork network, String node, String kind) {
		String value = getStringValue(network.getProperties(node), kind);
		if (value == null)
			return null;
		try {
			// Only ParseException is caught and logged; an object without "name" gives null.
			return (String) ((JSONObject) new JSONParser().parse(value)).get("name");
		} catch (ParseException e) {
			m_log.warn("getSensorName(" + node + "," + kind + "): " + e);
			return null;
		}
	}

	/** One object {key: value} per property entry. */
	public static JSONArray getAllPropertiesAsJSONArray(Vector properties) {
		JSONArray array = new JSONArray();
		for (Object o : properties) {
			String entry = o.toString();
			int i = entry.indexOf('=');
			JSONObject obj = new JSONObject();
			// An entry without '=' becomes {trimmedEntry: ""}, so "flag" gives {"flag":""}.
			obj.put(i < 0 ? entry.trim() : entry.substring(0, i).trim(), i < 0 ? "" : entry.substring(i + 1).trim());
			array.add(obj);
		}
		return array;
	}

	/** Adds an entry "key = value", replacing any entry with the same key. */
	public static void addProperty(BayesianNetwork network, String node, String entry) {
		int i = entry.indexOf('=');
		// With no key (i <= 0) nothing is removed and the entry is simply appended.
		if (i > 0)
			removeProperty(network, node, entry.substring(0, i).trim());
		getProperties(network, node).add(entry);
	}

	public static void removeProperty(BayesianNetwork network, String node, String key) {
		for (Iterator it = getProperties(network, node).iterator(); it.hasNext();) {
			String entry = it.next().toString();
			int i = entry.indexOf('=');
			// Removes every entry with this key, not just the first, through the iterator so the
			// Vector is not changed behind the loop.
			if (i > 0 && entry.substring(0, i).trim().equals(key))
				it.remove();
		}
	}

	public static void addSensorPlugin(BayesianNetwork network, String node, String sensorName, Properties properties) {
		addProperty(network, node, "sensor = " + plugin(sensorName, properties).toJSONString());
	}

	public static void addActionPlugin(BayesianNetwork network, String node, String actionName, Properties properties, String[] triggeringStates) {
		JSONObject action = plugin(actionName, properties);
		// A null triggeringStates leaves "states" out of the JSON, while an empty array writes
		// "states":[].
		if (triggeringStates != null) {
			JSONArray states = new JSONArray();
			for (String s : triggeringStates)
				states.add(s);
			action.put("states", states);
		}
		addProperty(network, node, "action = " + action.toJSONString());
	}

	private static JSONObject plugin(String name, Properties properties) {
		JSONObject obj = new JSONObject();
		obj.put("name", name);
		JSONObject props = new JSONObject();
		// Null properties still write "properties":{}, so readers such as getTestForNode find an
		// empty object.
		if (properties != null)
			for (Map.Entry<Object, Object> e : properties.entrySet())
				props.put(e.getKey().toString(), e.getValue());
		obj.put("properties", props);
		return obj;
	}

	private static Vector getProperties(BayesianNetwork network, String node) {
		// Checked first because BayesianNetwork.getProperties dereferences the node's contents,
		// which are null for an unknown name.
		if (!network.getAllNodes().contains(node))
			throw new IllegalArgumentException("node " + node + " is not in the network");
		return network.getProperties(node);
	}
}
