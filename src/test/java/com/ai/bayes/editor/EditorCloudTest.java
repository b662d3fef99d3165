/*
 * Starts the local REST server from the editor's Cloud menu and takes a network and a scenario
 * through upload and download against it. It then follows the downloaded scenario until stopped
 * and finally stops the server. Setup finds a free port and publishes it, the network directory
 * and the server address as system properties, which Config reads on every lookup. Teardown stops
 * the server, deletes the uploaded file and clears both the in-memory address and the properties,
 * so later test classes see the file settings again.
 */
package com.ai.bayes.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.bayes.model.Condition;
import com.ai.bayes.server.servlet.BNServer;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JToolBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Cloud menu against the local REST server started from the same menu.
 */
public class EditorCloudTest extends EditorTestSupport {

	private static int port;
	private static File networks;

	@BeforeClass
	public static void before() throws Exception {
		// the server finds networks on the class path, so they go to the test classes' directory
		networks = new File(EditorCloudTest.class.getResource("/diag.bif").toURI()).getParentFile();
		// The trailing "/" means Config.getDirectory adds no second separator.
		System.setProperty("networkDirectory", networks.getPath() + "/");
		// Port 0 lets the system pick a free port. The socket is closed right away so that the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("port", "" + port);
		System.setProperty("httpServerAddress", "http://localhost:" + port + "/rest/bn");
		settings();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BNServer.stopServer();
		new File(networks, "uploaded.bif").delete();
		// The in-memory address set through the menu would otherwise win over the properties in
		// later tests.
		Config.getInstance().setHttpServerAddress(null);
		for (String key : new String[] { "networkDirectory", "port", "httpServerAddress" }) {
			System.clearProperty(key);
		}
	}

	@Test(timeout = 60000)
	public void localServerNetworksAndScenarios() throws Exception {
		EditorJFrame frame = newFrame();
		ModelController controller = frame.m_editor.getController();
		// a start on a port in use fails and leaves Start to retry
		try (ServerSocket busy = new ServerSocket(0)) {
			answer("" + busy.getLocalPort());
			menu(frame, "Cloud", "Start Local REST server");
		}
		assertTrue(frame.getJMenuBar().getMenu(1).getItem(5).isEnabled());
		assertFalse(frame.getJMenuBar().getMenu(1).getItem(6).isEnabled());
		answer(null);
		menu(frame, "Cloud", "Start Local REST server");
		answer(null);
		menu(frame, "Cloud", "Connect to server");
		assertTrue(frame.getJMenuBar().getMenu(1).getItem(2).isEnabled());

		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		answer("uploaded.bif");
		menu(frame, "Cloud", "Upload network");
		assertTrue(new File(networks, "uploaded.bif").exists());
		menu(frame, "File", "New");
		answer("uploaded.bif");
		menu(frame, "Cloud", "Download network");
		// The downloaded file holds the four nodes of diag.bif.
		assertEquals(4, controller.getBayesianNetwork().getAllNodes().size());

		controller.getTargetNode().setTarget("Device", new Condition(0.9, 0, "OK"));
		answer(null);
		menu(frame, "Cloud", "Upload scenario");
		BNHttpClient client = new BNHttpClient("http://localhost:" + port + "/rest/bn");
		List<RemoteScenarioStatus> scenarios = client.getScenarios();
		// The server now knows exactly one scenario: the one uploaded above.
		assertEquals(1, scenarios.size());

		menu(frame, "File", "New");
		answer(null);
		menu(frame, "Cloud", "Download scenario");
		// A downloaded scenario switches the controller to the remote network.
		assertTrue(controller.isRemoteNetwork());
		assertEquals("Device", controller.getTargetNode().getName());
		assertEquals(4, controller.getGraph().getNodes().size());

		// follow it: run polls the server until stop
		final JToolBar buttons = find(find(frame, ScenarioControlPanel.class, 0), JToolBar.class, 0);
		click(find(buttons, JButton.class, 0));
		// Polls until the second toolbar button becomes enabled, which is when the run is
		// stoppable.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(buttons, JButton.class, 1).isEnabled();
			}
		}));
		click(find(buttons, JButton.class, 1));
		// Stopping leaves the remote network.
		assertFalse(controller.isRemoteNetwork());

		menu(frame, "Cloud", "Stop Local REST server");
		// After the server stops, the ping no longer gets an answer.
		assertFalse(controller.pingServer());
		frame.dispose();
	}
}
