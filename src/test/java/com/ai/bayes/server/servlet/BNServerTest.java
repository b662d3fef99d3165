package com.ai.bayes.server.servlet;

import static org.junit.Assert.*;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.plugins.test.StateSensor;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.server.cache.ScenarioCacheFactory;
import com.ai.bayes.server.transport.mqtt.MQTTClient;
import com.ai.bayes.server.transport.proxy.ProxyBridge;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.TestSessionContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.servlets.EventSource;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST API, the event stream and the MQTT proxy against one server started through BNServer on
 * a free port, with the settings pointed at temporary directories.
 */
public class BNServerTest {
	/**
	 * As a class rule the folder exists before startServer, which creates the plug-in and backup
	 * folders in it, and it outlives stopServer, so both folders are shared by every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the keys startServer sets so that stopServer can clear them. A property added to
	 * startServer must also be added here, or it stays set for later test classes in the same JVM.
	 */
	private static final String[] SETTINGS = {"pollingFrequency", "networkDirectory", "pluginDirectory", "backupDirectory", "httpServerAddress"};
	/**
	 * Chosen once in startServer; startOnABoundPortFails restarts the server on this same port.
	 */
	private static int port;
	private static String root;
	/**
	 * REST root used by most requests; root without this path serves the greeting pages and
	 * /events/.
	 */
	private static String base;
	private static BNHttpClient client;
	/**
	 * Directory of diag.bif on the test class path; networksAreUploadedListedAndRead writes
	 * copy.bif here and stopServer deletes it.
	 */
	private static File networks;

	/** A sensor that only a plug-in jar registers. */
	public static class UploadedSensor extends StateSensor {
		@Override
		public String getName() {
			return "UploadedSensor";
		}
	}

	/** A sensor that records the RESOURCE of each context it runs in. */
	public static class ResourceSensor extends StateSensor {
		/**
		 * Static so that the instance put into the plug-in map and the test read one list. A
		 * copy-on-write list because execute runs on a server thread while the test reads. It is
		 * never cleared, so its exact contents in startActionKeepsTheResource depend on no other
		 * test running this sensor.
		 */
		static final List<Object> RESOURCES = new CopyOnWriteArrayList<Object>();

		@Override
		public String getName() {
			return "ResourceSensor";
		}

		@Override
		public TestResult execute(TestSessionContext context) {
			// Records the attribute before delegating, so the StateSensor result is unchanged.
			RESOURCES.add(context.getAttribute("RESOURCE"));
			return super.execute(context);
		}
	}

	/**
	 * Code and body of one exchange. For codes of 400 and above the body is the error stream text,
	 * or empty when there is none.
	 */
	record Answer(int code, String body) {
		Object json() {
			return JSONValue.parse(body);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The socket is closed at the end of the try, which frees the port for the server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		root = "http://localhost:" + port;
		base = root + "/rest/bn";
		// the network directory must be on the class path, as in the start command
		networks = new File(BNServerTest.class.getResource("/diag.bif").toURI()).getParentFile();
		// One second is the period the event stream test waits out between connections.
		System.setProperty("pollingFrequency", "1");
		System.setProperty("networkDirectory", networks.getPath());
		System.setProperty("pluginDirectory", tmp.newFolder("plugins").getPath());
		System.setProperty("backupDirectory", tmp.newFolder("backup").getPath());
		// The address given to the server is the same REST root the client uses.
		System.setProperty("httpServerAddress", base);
		// initServer only takes the port. startOnABoundPortFails shows that binding, and its
		// IOException, happen in startServer.
		BNServer.initServer(port);
		BNServer.startServer();
		client = new BNHttpClient(base);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The server stops before the copied network is removed and the properties are cleared.
		BNServer.stopServer();
		new File(networks, "copy.bif").delete();
		// drop the plug-in uploaded into the temporary directory
		BNSensorPluginFactory.reloadPluginManager(null);
		// Clears all keys in SETTINGS, including pluginDirectory, which a test may have changed
		// and then restored.
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
	}

	@Test
	public void startOnABoundPortFails() throws Exception {
		// Stops the shared server so that initServer can be called again. The finally block
		// restarts it on the original port, because the remaining tests run in no fixed order and
		// need it.
		BNServer.stopServer();
		try (ServerSocket taken = new ServerSocket(0)) {
			// The port is still held by taken inside this try, so startServer has to fail to bind.
			BNServer.initServer(taken.getLocalPort());
			assertThrows(IOException.class, BNServer::startServer);
		} finally {
			BNServer.initServer(port);
			BNServer.startServer();
		}
	}

	@Test
	public void clientFollowsAScenarioItUploaded() throws Exception {
		BayesianNetwork bn = client.getBNFile("diag.bif");
		Properties props = new Properties();
		props.put("state", "NOK");
		// Power gets a StateSensor that reports NOK, which meets the goal of Device at NOK.
		BayesPropertiesUtil.addSensorPlugin(bn, "Power", "StateSensor", props);
		Long id = client.uploadScenario("uploaded", bn, new ScenarioGoal("Device", new Condition(0.99, 0, "NOK"), ScenarioType.SNAPSHOT));

		RemoteScenarioStatus status = null;
		// Keeps the listed status whose ID matches the one the upload returned.
		for (RemoteScenarioStatus s : client.getScenarios()) {
			status = id.equals(s.getId()) ? s : status;
		}
		assertEquals("uploaded", status.getName());
		// Waits on the REST status first; only then does updateScenarioWithNodeStates refresh the
		// client-side object with the finished state and the node states.
		awaitStatus(id, "FINISHED");
		client.updateScenarioWithNodeStates(status);
		assertEquals(ScenarioStatus.FINISHED, status.getScenarioStatus());
		assertEquals("Device", status.getTargetNode());
		assertEquals("NOK", status.getCondition().getStopState());
		// Only Power was observed, with the state set in its sensor properties.
		assertEquals(1, status.getNodesInGivenState().size());
		assertEquals("Power", status.getNodesInGivenState().get(0).fst);
		assertEquals("NOK", status.getNodesInGivenState().get(0).snd);
		// The network stored with the scenario can be fetched by scenario ID and has the four
		// nodes of diag.bif.
		assertEquals(4, client.getBNFile(id).getAllNodes().size());
	}

	@Test
	public void greetingPagesAndPing() throws Exception {
		assertTrue(http("GET", root + "/").body().contains("BN server v1.1"));
		assertTrue(http("GET", root + "/test/").body().contains("Test page"));
		assertTrue(http("GET", base).body().contains("<html>"));
		assertTrue(client.ping());
		// Reading a header sends the GET; the ping answer carries the wildcard CORS header.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/ping").openConnection();
		assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void networksAreUploadedListedAndRead() throws Exception {
		// Stores a copy of diag.bif in the network directory under a new name.
		client.uploadNetwork("copy.bif", client.getBNFile("diag.bif"));
		assertTrue(client.getBNFiles().contains("copy.bif"));
		assertEquals(4, client.getBNFile("copy.bif").getAllNodes().size());
		JSONArray nodes = (JSONArray) ((JSONObject) http("GET", base + "/networks/copy.bif").json()).get("nodes");
		assertEquals(4, nodes.size());
		// An unknown network file answers 500, not 404.
		assertEquals(500, http("GET", base + "/networks/none.bif").code());
	}

	@Test
	public void scenariosOfEachTypeFromANameOrAnInlineNetwork() throws Exception {
		// The network text itself goes in the network field instead of a file name; the snapshot
		// is built from it.
		String inline = new String(getClass().getResourceAsStream("/diag.bif").readAllBytes(), StandardCharsets.UTF_8);
		// A scenario created with start false stays CREATED.
		long diagnosis = create("diagnosis", "diagnosis", "diag.bif", false);
		long troubleshooting = create("troubleshooting", "troubleshooting", "diag.bif", true);
		long snapshot = create("snapshot", "snapshot", inline, true);
		// Started with the request's cron, the scheduled scenario stays RUNNING, so it is stopped
		// below and does not run for the rest of the class.
		long scheduled = create("scheduled", "scheduled", "diag.bif", true);
		assertEquals("CREATED", get(diagnosis).get("status"));
		assertEquals("Troubleshooting", get(troubleshooting).get("type"));
		awaitStatus(snapshot, "FINISHED");
		assertEquals("RUNNING", get(scheduled).get("status"));
		assertEquals(200, control(scheduled, "action", "stop").code());
		// a diagnosis needs a target state of the target node
		String bad = request("bad", "diagnosis", "diag.bif", false).replace("\"stopState\":\"NOK\"", "\"stopState\":\"BROKEN\"");
		// BROKEN is not a state of Device, so the request is refused with 400.
		assertEquals(400, http("POST", base, "request", bad).code());
	}

	@Test
	public void listQueries() throws Exception {
		// Both names contain pump, and each resource is "rack " plus the name, so each filter
		// below can separate the two.
		long alpha = create("alpha pump", "snapshot", "diag.bif", false);
		long beta = create("beta pump", "diagnosis", "diag.bif", false);
		List<Long> named = ids("name=alpha");
		assertTrue(named.contains(alpha) && !named.contains(beta));
		// The resource "rack beta pump" belongs only to beta.
		List<Long> located = ids("resource=" + enc("rack beta pump"));
		assertTrue(located.contains(beta) && !located.contains(alpha));
		assertTrue(ids("name=pump").containsAll(List.of(alpha, beta)));
		List<Long> snapshots = ids("type=snapshot&hits=100");
		assertTrue(snapshots.contains(alpha) && !snapshots.contains(beta));
		assertTrue(ids("status=created&type=diagnosis&hits=100").contains(beta));
		// A listing starting at alpha's ID with one hit is exactly alpha.
		assertEquals(List.of(alpha), ids("startIndex=" + alpha + "&hits=1"));
		// With count=all the answer is an object with total and currentKey, not an array;
		// currentKey is at least beta, the newer of the two.
		JSONObject all = (JSONObject) http("GET", base + "/scenarios?count=all").json();
		assertTrue((Long) all.get("total") >= 2 && (Long) all.get("currentKey") >= beta);
	}

	@Test
	public void scenarioViewsAndNextSteps() throws Exception {
		long id = create("views", "diagnosis", "diag.bif", false);
		assertEquals(id, get(id).get("ID"));
		// The BIF export names the network after the scenario, not after diag.bif.
		assertTrue(http("GET", base + "/scenarios/" + id + "?format=bif").body().startsWith("network \"views\""));
		assertTrue(((JSONObject) http("GET", base + "/scenarios/" + id + "?format=json").json()).containsKey("nodes"));
		// The next step equals the first of all steps; for this network it is Light with states ON
		// and OFF.
		JSONObject next = (JSONObject) http("GET", base + "/scenarios/" + id + "?step=next").json();
		JSONArray steps = (JSONArray) http("GET", base + "/scenarios/" + id + "?step=all").json();
		assertEquals(next, steps.get(0));
		assertEquals("Light", next.get("name"));
		assertEquals(List.of("ON", "OFF"), next.get("states"));
	}

	@Test
	public void controlActions() throws Exception {
		long id = create("control", "diagnosis", "diag.bif", false);
		assertEquals("RUNNING", ((JSONObject) control(id, "action", "start").json()).get("status"));
		// Only checks that stop leaves RUNNING, without fixing the name of the status that
		// follows.
		assertNotEquals("RUNNING", ((JSONObject) control(id, "action", "stop").json()).get("status"));
		assertEquals("RUNNING", ((JSONObject) control(id, "action", "restart").json()).get("status"));
		control(id, "action", "stop");

		// Setting a node state observes it; clear then removes every observation.
		assertTrue(observed(control(id, "node", "Cable", "state", "NOK")).contains("Cable=NOK"));
		assertTrue(observed(control(id, "action", "clear")).isEmpty());
		// The runtime property makes Power's sensor report NOK for this scenario, where the
		// request's sensor properties say OK.
		control(id, "runtime_property", "state", "value", "NOK");
		assertTrue(observed(control(id, "action", "execute")).contains("Power=NOK"));
		// save writes the scenario to the backup directory as its name plus .zip.
		assertEquals(200, control(id, "action", "save").code());
		assertTrue(new File(System.getProperty("backupDirectory"), "control.zip").isFile());
		// After remove, the scenario answers 404.
		assertEquals(200, control(id, "action", "remove").code());
		assertEquals(404, http("GET", base + "/scenarios/" + id).code());
	}

	@Test
	public void startActionKeepsTheResource() throws Exception {
		// Puts the sensor straight into the plug-in manager's map under its name; the finally
		// block removes it so that other tests never see it.
		BNSensorPluginFactory.getPluginManager().getMapSensorPlugs().put("ResourceSensor", new ResourceSensor());
		try {
			// Swaps the sensor name in the request text so that Power is read by ResourceSensor.
			long id = (Long) ((JSONObject) http("POST", base, "request", request("started", "snapshot", "diag.bif", false).replace("StateSensor", "ResourceSensor")).json()).get("ID");
			control(id, "action", "start");
			awaitStatus(id, "FINISHED");
			// Exactly one run, whose context RESOURCE is the request's resource, "rack " plus the
			// name.
			assertEquals(List.of("rack started"), ResourceSensor.RESOURCES);
		} finally {
			BNSensorPluginFactory.getPluginManager().getMapSensorPlugs().remove("ResourceSensor");
		}
	}

	@Test
	public void refusedRequests() throws Exception {
		long id = create("refused", "snapshot", "diag.bif", false);
		// 99999 is expected to name no scenario. Unknown scenarios answer 404, while an unknown
		// action, an unknown state, an unknown event ID and an unknown sensor answer 500.
		assertEquals(404, http("GET", base + "/scenarios/99999").code());
		assertEquals(404, http("POST", base + "/scenarios/99999", "action", "start").code());
		assertEquals(404, http("GET", base + "/scenarios/99999/Power").code());
		assertEquals(500, control(id, "action", "jump").code());
		assertEquals(500, http("POST", base + "/scenarios/" + id + "/Power", "state", "BROKEN").code());
		assertEquals(500, http("POST", base + "/events/99999").code());
		assertEquals(500, http("POST", base + "/sensors/", "name", "NoSuchSensor").code());
	}

	@Test
	public void nodeQueriesAndUpdates() throws Exception {
		long id = create("nodes", "diagnosis", "diag.bif", false);
		String node = base + "/scenarios/" + id + "/";
		// The properties of Power include the sensor the request gave it.
		assertTrue(http("GET", node + "Power?query=properties").body().contains("StateSensor"));
		assertEquals(List.of("OK", "NOK"), ((JSONObject) http("GET", node + "Power?query=states").json()).get("states"));
		assertEquals("Power", ((JSONObject) http("GET", node + "Power").json()).get("name"));

		assertTrue(observed(http("POST", node + "Cable", "state", "NOK")).contains("Cable=NOK"));
		// execute runs Power's sensor with its configured state OK; after the runtime property
		// below, the same operation reads NOK.
		assertTrue(observed(http("POST", node + "Power", "operation", "execute")).contains("Power=OK"));
		http("POST", node + "Power", "runtime_property", "state", "value", "NOK");
		assertTrue(observed(http("POST", node + "Power", "operation", "execute")).contains("Power=NOK"));

		// Adds the node property owner=ops, which the next query shows as a JSON pair; delete then
		// removes it.
		http("POST", node + "Light", "property", "owner", "value", "ops", "operation", "add");
		assertTrue(http("GET", node + "Light?query=properties").body().contains("{\"owner\":\"ops\"}"));
		http("POST", node + "Light", "property", "owner", "operation", "delete");
		assertFalse(http("GET", node + "Light?query=properties").body().contains("owner"));
	}

	@Test
	public void nodeStateOfAScenarioWithoutTarget() throws Exception {
		// A request with no target and no sensor properties is still created with 201.
		Answer created = http("POST", base, "request", "{\"name\":\"untargeted\",\"network\":\"diag.bif\",\"type\":\"snapshot\",\"start\":false}");
		// The body is the assertion message, so a refusal shows the server's answer.
		assertEquals(created.body(), 201, created.code());
		String node = base + "/scenarios/" + ((JSONObject) created.json()).get("ID") + "/Cable";
		assertTrue(observed(http("POST", node, "state", "NOK")).contains("Cable=NOK"));
	}

	@Test
	public void corsPreflightIsAnswered() throws Exception {
		long id = create("preflight", "snapshot", "diag.bif", false);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/scenarios/" + id).openConnection();
		// A CORS preflight is answered with 200, the wildcard origin header and an Allow list that
		// includes DELETE.
		connection.setRequestMethod("OPTIONS");
		assertEquals(200, connection.getResponseCode());
		assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
		assertTrue(connection.getHeaderField("Allow").contains("DELETE"));
	}

	@Test
	public void backupAndRestore() throws Exception {
		create("kept", "diagnosis", "diag.bif", false);
		// backup answers with the file name and the number of scenarios it holds.
		JSONObject backup = (JSONObject) http("POST", base + "/scenarios/conf", "action", "backup").json();
		long before = (Long) ((JSONObject) http("GET", base + "/scenarios?count=all").json()).get("total");
		// Restoring adds the saved scenarios as new entries, so the total grows by the backup size
		// and kept is listed at least twice.
		JSONObject restored = (JSONObject) http("POST", base + "/scenarios/conf", "action", "restore", "backupFile", (String) backup.get("backupFile")).json();
		assertEquals(backup.get("size"), restored.get("restored"));
		long after = (Long) ((JSONObject) http("GET", base + "/scenarios?count=all").json()).get("total");
		assertEquals(before + (Long) backup.get("size"), after);
		assertTrue(ids("name=kept").size() >= 2);
		// An unknown conf action answers 500.
		assertEquals(500, http("POST", base + "/scenarios/conf", "action", "unknown").code());
	}

	@Test
	public void sensorsAndActions() throws Exception {
		assertTrue(http("GET", base + "/sensors").body().contains("\"name\":\"StateSensor\""));
		assertEquals(List.of("state"), ((JSONObject) http("GET", base + "/sensors?name=StateSensor").json()).get("properties"));
		assertTrue(http("GET", base + "/actions").body().contains("\"name\":\"RecordingAction\""));
		assertEquals("RecordingAction", ((JSONObject) http("GET", base + "/actions?name=RecordingAction").json()).get("name"));
		// Runs StateSensor once with the properties as a JSON array of name and value pairs; the
		// answer echoes the reported state.
		JSONObject sensed = (JSONObject) http("POST", base + "/sensors/", "name", "StateSensor", "properties", "[{\"name\":\"state\",\"value\":\"NOK\"}]").json();
		assertEquals(true, sensed.get("result"));
		assertEquals("NOK", sensed.get("state"));
		assertEquals(true, ((JSONObject) http("POST", base + "/actions/", "name", "RecordingAction").json()).get("result"));
	}

	@Test
	public void uploadedPluginIsListedAfterSettings() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the jar stream writes the archive's directory, so the bytes are read only after
		// the try block.
		try (JarOutputStream out = new JarOutputStream(jar)) {
			// The service entry is named after the sensor plug-in interface and contains one class
			// name.
			out.putNextEntry(new ZipEntry("META-INF/services/com.ai.bayes.plugins.BNSensorPlugin"));
			out.write(UploadedSensor.class.getName().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, upload("uploaded.jar", jar.toByteArray()));
		assertTrue(new File(System.getProperty("pluginDirectory"), "uploaded.jar").isFile());

		// An upload alone does not list the plug-in; the settings action reloads the plug-ins, and
		// then it is listed.
		assertFalse(http("GET", base + "/sensors").body().contains("UploadedSensor"));
		assertEquals(200, http("POST", base + "/scenarios/conf", "action", "settings").code());
		assertTrue(http("GET", base + "/sensors").body().contains("UploadedSensor"));
	}

	@Test
	public void uploadThatCannotBeWrittenFails() throws Exception {
		String plugins = System.getProperty("pluginDirectory");
		// a plug-in directory setting that names a file, so no directory can be made there
		System.setProperty("pluginDirectory", tmp.newFile("plugins.txt").getPath() + "/");
		try {
			assertEquals(500, upload("missing.jar", new byte[] {1}));
		} finally {
			System.setProperty("pluginDirectory", plugins);
		}
	}

	@Test
	public void eventStreamSendsTheBroadcastScenario() throws Exception {
		long id = create("events", "diagnosis", "diag.bif", false);
		assertEquals(200, http("POST", base + "/events/" + id).code());
		String data = null;
		// the servlet sends only to a connection opened a polling period (1 s) after the last one
		for (int i = 0; i < 5 && data == null; i++) {
			// Each attempt waits a little longer than the one-second polling period before
			// connecting.
			Thread.sleep(1100);
			HttpURLConnection connection = (HttpURLConnection) new URL(root + "/events/").openConnection();
			// Jetty's EventSource servlet treats a request as an event stream only when it accepts
			// text/event-stream.
			connection.setRequestProperty("Accept", "text/event-stream");
			// A connection that gets nothing times out after two seconds and the next attempt
			// starts; five attempts take at most about 15 seconds.
			connection.setReadTimeout(2000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null && data == null; line = in.readLine()) {
					// Each event is named event- plus the scenario ID, and the line after it
					// carries "data: " and the scenario JSON.
					if (line.equals("event: event-" + id)) {
						data = in.readLine();
					}
				}
			} catch (SocketTimeoutException e) {
				// nothing sent on this connection
			}
		}
		assertEquals(id, ((JSONObject) JSONValue.parse(data.substring("data: ".length()))).get("ID"));
		// Removes the scenario from the broadcast list so that it stays out of later event
		// streams.
		assertEquals(200, http("DELETE", base + "/events/" + id).code());
	}

	@Test
	public void eventToAClosedConnectionKeepsTheBroadcastScenario() throws Exception {
		long id = create("closed events", "diagnosis", "diag.bif", false);
		assertEquals(200, http("POST", base + "/events/" + id).code());
		// A dynamic proxy emitter that throws IOException from every method, standing for a client
		// whose connection has closed.
		EventSource.Emitter closed = (EventSource.Emitter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {EventSource.Emitter.class}, (proxy, method, args) -> {
					throw new IOException("connection closed");
				});
		// Resets the static time of the last send so that the one-period gate does not skip this
		// send.
		ScenarioEventServlet.lastTimeFired = 0L;
		try {
			// Opens an event source with a null request and hands it the failing emitter.
			new ScenarioEventServlet().newEventSource(null).onOpen(closed);
		} catch (IOException e) {
			// the closed connection ends the sending
		}
		// A failed send leaves the scenario on the broadcast list.
		assertTrue(ScenarioCacheFactory.getBroadcastList().contains(id));
		assertEquals(200, http("DELETE", base + "/events/" + id).code());
	}

	@Test
	public void mqttMessageReachesTheScenarioCommand() throws Exception {
		long id = create("mqtt", "diagnosis", "diag.bif", false);
		MQTTClient proxy = new MQTTClient("tcp://127.0.0.1:1883");
		// The proxy bridge passes received messages to the scenario commands.
		proxy.setProxyBridge(new ProxyBridge());
		try {
			// a topic without a scenario number is skipped, and the next message still arrives
			proxy.publish(MQTTClient.TOPIC + "/pump/node/Power", new MqttMessage("{}".getBytes(StandardCharsets.UTF_8)));
			// The topic carries the scenario ID and node; the payload sets Power's runtime state
			// to NOK.
			proxy.publish(MQTTClient.TOPIC + "/" + id + "/node/Power", new MqttMessage("{\"runtime_property\":\"state\",\"runtime_data\":\"NOK\"}".getBytes(StandardCharsets.UTF_8)));
			String node = base + "/scenarios/" + id + "/Power";
			boolean reached = false;
			// Polls up to 50 times, 100 ms apart, about five seconds, by executing Power until it
			// reads NOK.
			for (int i = 0; i < 50 && !reached; i++) {
				Thread.sleep(100);
				reached = observed(http("POST", node, "operation", "execute")).contains("Power=NOK");
			}
			assertTrue(reached);
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void mqttProxySubscribesAgainAfterAReconnect() throws Exception {
		long id = create("mqtt reconnect", "diagnosis", "diag.bif", false);
		MQTTClient proxy = new MQTTClient("tcp://127.0.0.1:1883");
		proxy.setProxyBridge(new ProxyBridge());
		try {
			// a client with the proxy's ID takes its session over, so the broker drops the proxy
			Field clientId = MQTTClient.class.getDeclaredField("clientId");
			clientId.setAccessible(true);
			new MqttClient("tcp://127.0.0.1:1883", (String) clientId.get(proxy), new MemoryPersistence()).connect();
			String node = base + "/scenarios/" + id + "/Power";
			boolean reached = false;
			for (int i = 0; i < 50 && !reached; i++) {
				Thread.sleep(100);
				try {
					// Publishing throws MqttException until the proxy has reconnected, so each
					// poll tries again.
					proxy.publish(MQTTClient.TOPIC + "/" + id + "/node/Power", new MqttMessage("{\"runtime_property\":\"state\",\"runtime_data\":\"NOK\"}".getBytes(StandardCharsets.UTF_8)));
				} catch (MqttException e) {
					// not connected again yet
				}
				reached = observed(http("POST", node, "operation", "execute")).contains("Power=NOK");
			}
			assertTrue(reached);
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void mqttProxyWithoutBrokerFails() throws Exception {
		int free;
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		// Nothing listens on the probed port, so the constructor's connection fails with
		// MqttException.
		assertThrows(MqttException.class, () -> new MQTTClient("tcp://127.0.0.1:" + free));
	}

	@Test
	public void scenarioIsDeleted() throws Exception {
		long id = create("deleted", "snapshot", "diag.bif", false);
		assertEquals(200, http("DELETE", base + "/scenarios/" + id).code());
		assertEquals(404, http("GET", base + "/scenarios/" + id).code());
		// A second DELETE of the same ID answers 404.
		assertEquals(404, http("DELETE", base + "/scenarios/" + id).code());
	}

	/** A scenario request: target Device, Power read by StateSensor (state OK); the resource is "rack " + name. */
	private static String request(String name, String type, String network, boolean start) {
		JSONObject sensor = new JSONObject();
		sensor.put("node", "Power");
		sensor.put("sensor", "StateSensor");
		// Sensor properties are sent as a JSON object, not as a string.
		sensor.put("sensorProperties", JSONValue.parse("{\"state\":\"OK\"}"));
		// The condition asks for Device to reach NOK with threshold 0.99; the cron fires every
		// second.
		JSONObject request = (JSONObject) JSONValue.parse("{\"target\":\"Device\",\"cron\":\"0/1 * * * * ?\",\"condition\":{\"threshold\":0.99,\"operator\":0,\"stopState\":\"NOK\"}}");
		request.put("name", name);
		request.put("resource", "rack " + name);
		request.put("type", type);
		request.put("network", network);
		request.put("start", start);
		JSONArray properties = new JSONArray();
		properties.add(sensor);
		// One sensor entry, binding Power to StateSensor.
		request.put("properties", properties);
		return request.toJSONString();
	}

	private static long create(String name, String type, String network, boolean start) throws Exception {
		Answer answer = http("POST", base, "request", request(name, type, network, start));
		// The body is the assertion message; json-simple parses the ID as a Long.
		assertEquals(answer.body(), 201, answer.code());
		return (Long) ((JSONObject) answer.json()).get("ID");
	}

	private static JSONObject get(long id) throws Exception {
		return (JSONObject) http("GET", base + "/scenarios/" + id).json();
	}

	private static Answer control(long id, String... form) throws Exception {
		// Posts the name and value pairs as a form to the scenario's URL.
		return http("POST", base + "/scenarios/" + id, form);
	}

	private static void awaitStatus(long id, String status) throws Exception {
		// Polls up to 50 times, 100 ms apart; the final assertion reports the expected and the
		// last status on timeout.
		for (int i = 0; i < 50 && !status.equals(get(id).get("status")); i++) {
			Thread.sleep(100);
		}
		assertEquals(status, get(id).get("status"));
	}

	/** IDs of the scenarios listed for the query. */
	private static List<Long> ids(String query) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// Expects a JSON array, so a count=all query, which answers with an object, is not passed
		// here.
		for (Object scenario : (JSONArray) http("GET", base + "/scenarios?" + query).json()) {
			ids.add((Long) ((JSONObject) scenario).get("ID"));
		}
		return ids;
	}

	/** "node=state" of the observed nodes of a scenario answer. */
	private static List<String> observed(Answer answer) {
		// Checks for 200 first, so an error answer fails with its body instead of a cast error.
		assertEquals(answer.body(), 200, answer.code());
		List<String> list = new ArrayList<String>();
		for (Object node : (JSONArray) ((JSONObject) answer.json()).get("nodes")) {
			JSONObject n = (JSONObject) node;
			// Keeps only nodes whose observed flag is true;
			// {"name":"Cable","state":"NOK","observed":true} becomes "Cable=NOK".
			if ((Boolean) n.get("observed")) {
				list.add(n.get("name") + "=" + n.get("state"));
			}
		}
		return list;
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** Response code of a multipart upload of the content under the file name. */
	private static int upload(String fileName, byte[] content) throws Exception {
		// The content must not contain this boundary text, or the part would end early.
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The form part is named file and carries the given file name.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing delimiter is the boundary followed by two dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/upload").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Writing to the output stream turns the default GET into a POST.
		connection.getOutputStream().write(body.toByteArray());
		return connection.getResponseCode();
	}

	/** A request with an optional form of name, value pairs. */
	private static Answer http(String method, String url, String... form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (form.length > 0) {
			StringBuilder sb = new StringBuilder();
			// Takes the arguments in pairs and needs an even count. For example, runtime_property,
			// state, value, NOK becomes runtime_property=state&value=NOK; only the values are
			// URL-encoded.
			for (int i = 0; i < form.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(form[i]).append('=').append(enc(form[i + 1]));
			}
			// A body is sent only with a form, so GET, DELETE and form-less POSTs carry none.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		// The input stream throws for error codes, so their text comes from the error stream,
		// which may be null.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new Answer(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}
}
