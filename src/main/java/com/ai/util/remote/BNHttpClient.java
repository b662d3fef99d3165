package com.ai.util.remote;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.server.json.JSONBayesUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javabayes.jb.io.out.WriteBIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Client of the REST API of a BN server; the address is the API base, e.g.
 * http://localhost:8080/rest/bn. A call answered with an error status throws.
 */
public class BNHttpClient {
	private static final Log m_log = LogFactory.getLog(BNHttpClient.class);

	/**
	 * Public and mutable; a change affects every later call of this client.
	 */
	public String httpServerAddress;

	public BNHttpClient(String address) {
		httpServerAddress = address;
	}

	public void setHttpServerAddress(String address) {
		httpServerAddress = address;
	}

	public boolean ping() throws Exception {
		// True only for the exact body "alive"; an error status throws rather than returning
		// false.
		return "alive".equals(call("GET", "/ping", null));
	}

	/**
	 * @return the names of the networks on the server
	 */
	public Collection<String> getBNFiles() throws Exception {
		Collection<String> names = new ArrayList<String>();
		for (Object name : (JSONArray) new JSONParser().parse(call("GET", "/networks", null))) {
			names.add((String) name);
		}
		return names;
	}

	/**
	 * A network of the server, by name.
	 */
	public BayesianNetwork getBNFile(String name) throws Exception {
		// The name is encoded, so spaces become %20 and slashes do not add path segments.
		return BayesianNetwork.load(call("GET", "/networks/" + encode(name) + "?format=json", null));
	}

	/**
	 * The network of a scenario, in its current state.
	 */
	public BayesianNetwork getBNFile(Long scenarioID) throws Exception {
		// This asks for BIF, while the name-based overload asks for JSON; both go through
		// BayesianNetwork.load.
		return BayesianNetwork.load(call("GET", "/scenarios/" + scenarioID + "?format=bif", null));
	}

	/**
	 * Refreshes status, goal and observed nodes of the scenario from the server.
	 */
	public void updateScenarioWithNodeStates(RemoteScenarioStatus status) throws Exception {
		status.update((JSONObject) new JSONParser().parse(call("GET", "/scenarios/" + status.getId(), null)));
	}

	/**
	 * The scenarios of the server (the first page of up to 100).
	 */
	public List<RemoteScenarioStatus> getScenarios() throws Exception {
		List<RemoteScenarioStatus> list = new ArrayList<RemoteScenarioStatus>();
		// Only the first 100 scenarios are listed.
		for (Object obj : (JSONArray) new JSONParser().parse(call("GET", "/scenarios?hits=100", null))) {
			list.add(new RemoteScenarioStatus((JSONObject) obj));
		}
		return list;
	}

	/**
	 * Creates and starts a scenario on the server.
	 * @return the ID of the new scenario
	 */
	public Long uploadScenario(String name, BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal) throws Exception {
		String json = JSONBayesUtil.getScenarioConfigAsJSON(new ScenarioConfig(name, bayesianNetwork, scenarioGoal), true).toJSONString();
		// Posts to the base address itself, with the config in the form field "request".
		JSONObject answer = (JSONObject) new JSONParser().parse(call("POST", "", form("request", json)));
		// json-simple parses integers as Long, so the cast holds for integral IDs; a missing "ID"
		// gives null.
		return (Long) answer.get("ID");
	}

	/**
	 * Saves the network on the server, as BIF, under the name.
	 */
	public void uploadNetwork(String name, BayesianNetwork bayesianNetwork) throws Exception {
		StringWriter sw = new StringWriter();
		new WriteBIF().write(sw, bayesianNetwork.getGraph());
		call("POST", "/networks", form("name", name, "content", sw.toString()));
	}

	/**
	 * Passes runtime data to the commands of a node of a scenario ("*" for all nodes).
	 */
	public void sendRuntimeData(Long scenarioID, String nodeID, String runtimeProperty, String runtimeData) throws Exception {
		// URLEncoder leaves "*" unchanged, so the all-nodes marker reaches the server as is.
		call("POST", "/scenarios/" + scenarioID + "/" + encode(nodeID), form("runtime_property", runtimeProperty, "value", runtimeData));
	}

	private String call(String method, String path, String form) throws Exception {
		m_log.debug(method + " " + httpServerAddress + path);
		// No timeouts are set here, so the defaults of HttpURLConnection apply.
		HttpURLConnection connection = (HttpURLConnection) new URL(httpServerAddress + path).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		// getInputStream throws for statuses of 400 and above, so the error stream is read there;
		// it may be null, which gives an empty body.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Any status from 300 on throws, with the server's body in the message; below 300 the body
		// is returned.
		if (code >= 300) {
			throw new Exception(method + " " + path + " failed with " + code + ": " + body);
		}
		return body;
	}

	/**
	 * Form body of name/value pairs; null values are left out.
	 */
	private static String form(String... pairs) {
		StringBuilder sb = new StringBuilder();
		// Arguments alternate name and value, so an odd count throws. For example, form("name", "a
		// b") gives "name=a%20b". Names are not encoded.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				// A null value drops its pair; if all values are null, the body is empty but still
				// posted.
				sb.append(sb.length() == 0 ? "" : "&").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
			}
		}
		return sb.toString();
	}

	private static String encode(String text) {
		// URLEncoder writes spaces as "+", a literal "+" having already become %2B. Replacing "+"
		// therefore changes only spaces, e.g. "my net" becomes "my%20net", valid in paths too.
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
