/*
 * Runs local scenarios in the editor with the StateSensor test plug-in on Power, reporting a
 * chosen state, and Device as target with P(OK) >= 0.9. A snapshot run observes Power once and
 * then offers the plot, the JSON export and a reset. A diagnosis run keeps polling until Stop, and
 * nothing runs afterwards. Other tests cover a shutdown with no scenario started, running a sensor
 * and an action from the popups, and running a plug-in from the Sensors dialog. StateSensor.RUNS
 * and RecordingAction.FIRED are static and shared between tests, so each test that reads them
 * clears them first.
 */
package com.ai.bayes.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.bayes.model.Condition;
import com.ai.bayes.plugins.test.RecordingAction;
import com.ai.bayes.plugins.test.StateSensor;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.util.plot.BNPlotPanel;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.jgraph.JGraph;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A local scenario run from the scenario control panel, the node lists, and the Sensors dialog.
 */
public class EditorScenarioTest extends EditorTestSupport {

	@BeforeClass
	public static void before() throws Exception {
		settings();
	}

	private static String observed(ModelController controller, String node) {
		// The observed state of the node, or null when it is not observed.
		return ((ContentsChanceNode) controller.getGraph().getNode(node).getContents()).getVariable().getObservedCategory();
	}

	/** Opens the network and gives Power the test sensor, reporting the state, and Device as target. */
	private static ModelController openWithSensor(final EditorJFrame frame, final String state) throws Exception {
		final ModelController controller = frame.m_editor.getController();
		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		// the sensor plug-in of Power, chosen in the node's dialog
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) find(frame, JGraph.class, 0).getModel();
		onEdt(new Runnable() {
			public void run() {
				Node power = controller.getGraph().getNode("Power");
				EditNodeDialog dialog = new EditNodeDialog(frame, controller.getGraph(), power, controller.getPluginManager(), model);
				dialog.m_sensor.setSelectedItem("StateSensor");
				// Row 0 of the sensor property table is StateSensor's "state" property, so column
				// 1 sets the state it reports.
				dialog.m_sensorProperties.setValueAt(state, 0, 1);
				dialog.buttonOkPressed(null);
				controller.nodeEdited("Power", "Power");
				// Set on the event thread together with the dialog, so the target is in place
				// before the helper returns.
				controller.getTargetNode().setTarget("Device", new Condition(0.9, 0, "OK"));
			}
		});
		return controller;
	}

	@Test(timeout = 60000)
	public void snapshotScenarioWithSensorPlugin() throws Exception {
		StateSensor.RUNS.clear();
		final EditorJFrame frame = newFrame();
		final ModelController controller = openWithSensor(frame, "NOK");
		JList sensors = find(find(frame, ScenarioNodePanel.class, 0), JList.class, 0);
		// Only Power has a sensor, so the Sensors list holds just that node.
		assertEquals(1, sensors.getModel().getSize());
		assertEquals("Power", ((Node) sensors.getModel().getElementAt(0)).getName());

		ScenarioControlPanel panel = find(frame, ScenarioControlPanel.class, 0);
		JToolBar buttons = find(panel, JToolBar.class, 0);
		click(find(panel, JRadioButton.class, 2));
		answer(null);
		click(find(buttons, JButton.class, 0));
		// The run happens off the caller's thread, so the observation is polled for.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "NOK".equals(observed(controller, "Power"));
			}
		}));
		assertTrue(StateSensor.RUNS.contains("Power"));

		click(find(buttons, JButton.class, 3));
		assertTrue(find(frame, BNPlotPanel.class, 0).isShowing());
		// Button 4 opens the JSON export window, whose text names the sensor plug-in.
		click(find(buttons, JButton.class, 4));
		// the export leaves the scenario controls laid out in the panel
		assertSame(buttons.getParent(), ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER));
		JFrame export = window(JFrame.class, "Scenario in JSON");
		assertTrue(find(export, JTextArea.class, 0).getText().contains("StateSensor"));
		export.dispose();

		// Button 2 resets the scenario and clears Power's observation.
		click(find(buttons, JButton.class, 2));
		assertNull(observed(controller, "Power"));
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void diagnosisScenarioRunsUntilStopped() throws Exception {
		StateSensor.RUNS.clear();
		final EditorJFrame frame = newFrame();
		// P(Device=OK | Power=OK) = 0.78 stays below 0.9: the scenario keeps polling
		final ModelController controller = openWithSensor(frame, "OK");
		ScenarioControlPanel panel = find(frame, ScenarioControlPanel.class, 0);
		final JToolBar buttons = find(panel, JToolBar.class, 0);
		click(find(panel, JRadioButton.class, 0));
		answer("1");
		click(find(buttons, JButton.class, 0));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// At least two sensor runs show that polling repeats.
				return StateSensor.RUNS.size() >= 2 && find(buttons, JButton.class, 1).isEnabled();
			}
		}));
		click(find(buttons, JButton.class, 1));
		// After Stop, the scenario status is no longer RUNNING.
		assertFalse(ScenarioStatus.RUNNING.equals(controller.getScenarioConfig().getScenarioStatus()));
		int runs = StateSensor.RUNS.size();
		// After the pause, an unchanged run count shows that no poll continued after Stop.
		Thread.sleep(1500);
		assertEquals(runs, StateSensor.RUNS.size());
		assertNull(observed(controller, "Power"));
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void stopWithoutStartedScenario() throws Exception {
		final EditorJFrame frame = newFrame();
		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		// A shutdown with no scenario started still completes and reports on the status panel.
		frame.m_editor.getController().shutdown();
		assertEquals("Shutdown finished", find(frame, StatusPanel.class, 0).getLastMessage());
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void popupExecutesSensorAndAction() throws Exception {
		RecordingAction.FIRED.clear();
		final EditorJFrame frame = newFrame();
		final ModelController controller = openWithSensor(frame, "NOK");
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) find(frame, JGraph.class, 0).getModel();
		onEdt(new Runnable() {
			public void run() {
				Node device = controller.getGraph().getNode("Device");
				EditNodeDialog dialog = new EditNodeDialog(frame, controller.getGraph(), device, controller.getPluginManager(), model);
				dialog.m_action.setSelectedItem("RecordingAction");
				// The action fires for Device's state NOK.
				dialog.m_actionStates.setText("NOK");
				dialog.buttonOkPressed(null);
				controller.nodeEdited("Device", "Device");
			}
		});
		answer(null);
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, "Power")), "Execute test");
		assertEquals("NOK", observed(controller, "Power"));
		// the Sensors tab's popup, opened by the platform's popup trigger on the selected row
		click(find(find(frame, ScenarioControlPanel.class, 0), JButton.class, 2));
		assertNull(observed(controller, "Power"));
		final JList sensors = find(find(frame, ScenarioNodePanel.class, 0), JList.class, 0);
		onEdt(new Runnable() {
			public void run() {
				sensors.setSelectedIndex(0);
				// Row 0, Power, is selected before the right-button press marked as a popup
				// trigger.
				sensors.dispatchEvent(new MouseEvent(sensors, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			}
		});
		answer(null);
		popup(find(frame.getLayeredPane(), JPopupMenu.class, 0), "Execute sensor");
		assertEquals("NOK", observed(controller, "Power"));
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, "Device")), "Execute action");
		// The action recorded the node it fired for as its last entry.
		assertEquals("Device", RecordingAction.FIRED.get(RecordingAction.FIRED.size() - 1));
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void sensorsDialogRunsAPlugin() throws Exception {
		final EditorJFrame frame = newFrame();
		menu(frame, "Plugs", "Sensors");
		final PluginsDialog sensors = window(PluginsDialog.class, null);
		onEdt(new Runnable() {
			public void run() {
				sensors.m_plugs.setSelectedIndex(0);
				sensors.m_properties.setValueAt("OK", 0, 1);
			}
		});
		// The first plug-in's first property is named "state".
		assertEquals("state", sensors.m_properties.getValueAt(0, 0));
		click(sensors.m_run);
		// The result text is passed as the assertion message, so a failure shows what the plug-in
		// returned.
		assertTrue(sensors.m_result.getText(), sensors.m_result.getText().startsWith("success true, state OK"));
		frame.dispose();
	}
}
