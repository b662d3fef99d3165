/*
 * Drives a real editor window on diag.bif through its menus, toolbar, canvas, popups and dialogs,
 * and checks the network model after each step. One test edits a node, sets a target and an
 * observation, and checks the posterior in the target chart. It then saves as JSON and reopens
 * through Recent files. Another covers insert, undo, redo, copy, paste, remove and zoom, including
 * a right-click at zoomed coordinates. The others cover the child-network popup and the edit
 * dialog's name check with table resizing. Each test builds its own frame and disposes it at the
 * end.
 */
package com.ai.bayes.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.jfree.chart.ChartPanel;
import org.jgraph.JGraph;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file menu, the graph canvas and its popup, and the target panel of the editor window.
 */
public class EditorJFrameTest extends EditorTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void before() throws Exception {
		settings();
	}

	/**
	 * Joins the names of the parent nodes, taken from each incoming edge's getNodeOut, with
	 * spaces. It gives "" when getParents returns null or is empty. For example, a node whose only
	 * parent is Light gives "Light".
	 */
	private static String parents(Node node) {
		StringBuilder sb = new StringBuilder();
		for (java.util.Enumeration e = node.getParents(); e != null && e.hasMoreElements();) {
			sb.append(((javabayes.jb.graph.Edge) e.nextElement()).getNodeOut().getName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test(timeout = 60000)
	public void openEditTargetObserveSaveAndReopen() throws Exception {
		final EditorJFrame frame = newFrame();
		final ModelController controller = frame.m_editor.getController();
		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		assertEquals(4, controller.getGraph().getNodes().size());

		// insert from the toolbar, connect on the canvas, rename through the popup's Edit
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) find(frame, JGraph.class, 0).getModel();
		// The name is generated before the toolbar insert, so the test knows the name the new node
		// will carry.
		final String added = controller.getGraph().generateNodeName();
		click(find(find(frame.m_editor, JToolBar.class, 0), JButton.class, 0));
		onEdt(new Runnable() {
			public void run() {
				// Done on the event thread like a canvas drag. It makes Light the new node's
				// parent.
				model.connect(model.getPort("Light"), model.getPort(added));
			}
		});
		assertEquals("Light", parents(controller.getGraph().getNode(added)));
		answer("Lamp");
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, added)), "Edit");
		// The rename replaces the node, so the old name no longer resolves.
		assertNull(controller.getGraph().getNode(added));
		assertEquals("Light", parents(controller.getGraph().getNode("Lamp")));
		// The cell label follows the rename as well.
		assertEquals("Lamp", cell(model, "Lamp").getUserObject());

		// target Device (P(OK) >= 0.9, the dialog's defaults), observe Power = NOK
		answer(null);
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, "Device")), "Set target node");
		assertEquals("Device", controller.getTargetNode().getName());
		assertEquals(0.9, controller.getTargetNode().getCondition().getThreshold(), 0);
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, "Power")), "States", "NOK");
		// An empty task on the event thread, so that updates queued by the observation have run
		// before the chart is read.
		onEdt(new Runnable() {
			public void run() {
			}
		});
		ChartPanel chart = find(find(frame, TargetNodePanel.class, 0), ChartPanel.class, 0);
		// P(Device=OK | Power=NOK) = 0.8 * 0.05 + 0.2 * 0.01
		assertEquals(0.042, chart.getChart().getCategoryPlot().getDataset().getValue("Post", "OK").doubleValue(), 1e-9);

		File json = new File(tmp.getRoot(), "diag.json");
		answer(json.getPath());
		menu(frame, "File", "Save as...");
		menu(frame, "File", "New");
		assertEquals(0, controller.getGraph().getNodes().size());
		menu(frame, "File", "Recent files", json.getAbsolutePath());
		Graph reopened = controller.getGraph();
		// Four nodes from diag.bif plus Lamp.
		assertEquals(5, reopened.getNodes().size());
		assertEquals("Light", parents(reopened.getNode("Lamp")));
		// The target survives the JSON round trip as Device's explanatory flag.
		assertTrue(((ContentsChanceNode) reopened.getNode("Device").getContents()).isExplanatory());
		assertEquals(json.getAbsoluteFile(), controller.getCurrentFile().getAbsoluteFile());
		// The file is deleted first, so that its reappearance shows that Save wrote to the current
		// file.
		assertTrue(json.delete());
		menu(frame, "File", "Save");
		assertTrue(json.exists());
		menu(frame, "File", "Exit");
		assertFalse(frame.isDisplayable());
	}

	@Test(timeout = 60000)
	public void toolbarInsertUndoRedoCopyPasteRemoveZoom() throws Exception {
		final EditorJFrame frame = newFrame();
		final ModelController controller = frame.m_editor.getController();
		final JGraph graph = find(frame, JGraph.class, 0);
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) graph.getModel();
		JToolBar toolbar = find(frame.m_editor, JToolBar.class, 0);
		final String added = controller.getGraph().generateNodeName();
		click(find(toolbar, JButton.class, 0));
		assertNotNull(controller.getGraph().getNode(added));
		// Button 2 undoes the insert and button 3 redoes it.
		click(find(toolbar, JButton.class, 2));
		assertNull(controller.getGraph().getNode(added));
		click(find(toolbar, JButton.class, 3));
		assertNotNull(controller.getGraph().getNode(added));

		// copy and paste give the copy a new name
		onEdt(new Runnable() {
			public void run() {
				graph.setSelectionCell(cell(model, added));
			}
		});
		click(find(toolbar, JButton.class, 4));
		click(find(toolbar, JButton.class, 5));
		// The pasted copy gets the name of the original plus "_1".
		assertNotNull(controller.getGraph().getNode(added + "_1"));
		assertEquals(2, controller.getGraph().getNodes().size());

		onEdt(new Runnable() {
			public void run() {
				graph.setSelectionCell(cell(model, added));
			}
		});
		// Button 7 removes the selected original and leaves only the copy.
		click(find(toolbar, JButton.class, 7));
		assertNull(controller.getGraph().getNode(added));
		assertEquals(1, controller.getGraph().getNodes().size());

		// Button 9 doubles the scale, and button 10 below restores 1.0.
		click(find(toolbar, JButton.class, 9));
		assertEquals(2.0, graph.getScale(), 0);
		// zoomed, a right-click on the node opens its popup, and Insert puts a node at the click
		final Rectangle2D bounds = graph.getCellBounds(cell(model, added + "_1"));
		final String inserted = controller.getGraph().generateNodeName();
		onEdt(new Runnable() {
			public void run() {
				// At scale 2, view coordinates are twice the graph coordinates. A node at x=40 is
				// clicked at (40+10)*2 = 100. The event is marked as a popup trigger with the
				// right button.
				graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, (int) (bounds.getX() + 10) * 2,
						(int) (bounds.getY() + 10) * 2, 1, true, MouseEvent.BUTTON3));
			}
		});
		JPopupMenu popup = find(frame.getLayeredPane(), JPopupMenu.class, 0);
		assertEquals("Edit", ((JMenuItem) popup.getComponent(0)).getText());
		popup(popup, "Insert");
		// The new node sits at the unscaled point, so the popup's position was converted back from
		// view coordinates.
		assertEquals(new Point((int) bounds.getX() + 10, (int) bounds.getY() + 10), controller.getGraph().getNode(inserted).getPosition());
		click(find(toolbar, JButton.class, 10));
		assertEquals(1.0, graph.getScale(), 0);
		menu(frame, "Help", "About");
		assertTrue(window(AboutDialog.class, null).isShowing());
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void popupShowsChildNetwork() throws Exception {
		final EditorJFrame frame = newFrame();
		final ModelController controller = frame.m_editor.getController();
		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) find(frame, JGraph.class, 0).getModel();
		onEdt(new Runnable() {
			public void run() {
				Node light = controller.getGraph().getNode("Light");
				EditNodeDialog dialog = new EditNodeDialog(frame, controller.getGraph(), light, controller.getPluginManager(), model);
				// Gives Light a child network. nodeEdited is called afterwards, as the editor does
				// after an accepted dialog.
				dialog.m_childNetworkURL.setText("diag.bif");
				dialog.buttonOkPressed(null);
				controller.nodeEdited("Light", "Light");
			}
		});
		popup(frame.m_editor.createPopupMenu(new Point(), cell(model, "Light")), "Show BN network");
		javax.swing.JFrame child = window(javax.swing.JFrame.class, "Light");
		ModelController childController = ((EditorPanel) child.getContentPane()).getController();
		assertEquals(4, childController.getGraph().getNodes().size());
		// The child editor opens with the node it was opened from as its target.
		assertEquals("Light", childController.getTargetNode().getName());
		child.dispose();
		frame.dispose();
	}

	@Test(timeout = 60000)
	public void editNodeRefusesUsedNameAndResizesChildTables() throws Exception {
		final EditorJFrame frame = newFrame();
		final ModelController controller = frame.m_editor.getController();
		answer(DIAG.getAbsolutePath());
		menu(frame, "File", "Open");
		final BayesianNetworkGraphModel model = (BayesianNetworkGraphModel) find(frame, JGraph.class, 0).getModel();
		final Node power = controller.getGraph().getNode("Power");
		final EditNodeDialog[] dialog = new EditNodeDialog[1];
		answer(null);
		onEdt(new Runnable() {
			public void run() {
				dialog[0] = new EditNodeDialog(frame, controller.getGraph(), power, controller.getPluginManager(), model);
				// "Cable" is already used by another node, so this OK is refused. Neither the name
				// nor the new third state is applied.
				dialog[0].m_name.setText("Cable");
				dialog[0].m_states.setText("OK, NOK, WEAK");
				dialog[0].buttonOkPressed(null);
			}
		});
		assertEquals("Power", power.getName());
		assertEquals(2, ((ContentsChanceNode) power.getContents()).getVariable().numberValues());

		onEdt(new Runnable() {
			public void run() {
				// Keeping the node's own name is accepted, so the three states now take effect.
				dialog[0].m_name.setText("Power");
				dialog[0].buttonOkPressed(null);
				controller.nodeEdited("Power", "Power");
				controller.observationChanged("Power");
			}
		});
		// Device (2 states) has the parents Power (now 3 states) and Cable (2)
		assertEquals(12, ((ContentsChanceNode) controller.getGraph().getNode("Device").getContents()).getProbability().getValues().length);
		double sum = 0;
		for (String state : controller.getBayesianNetwork().getStates("Device")) {
			sum += controller.getBayesianNetwork().queryProbabilityValue("Device", state);
		}
		// After the resize, Device's posterior still sums to 1.
		assertEquals(1, sum, 1e-9);
		frame.dispose();
	}
}
