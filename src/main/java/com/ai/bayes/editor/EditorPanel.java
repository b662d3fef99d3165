/*
 * Builds a Bayesian-network editor out of a JGraph view over a plot area that starts hidden, plus
 * a right column of scenario, target-node and action panels, all driven by one shared
 * ModelController. Graph edits go through the graph model, whose undoable events feed a
 * GraphUndoManager that keeps the undo and redo buttons current; selection changes enable remove,
 * copy and cut. Test results from the controller are drawn twice: as state points on the
 * BNPlotPanel, with x the whole seconds since startPoint, and as raw JSON values on one
 * PlotTimePanel per tested node. Each change of the target node rebuilds these plots from the
 * current network. A custom marquee handler draws connectors between ports and builds the
 * right-click menu.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.Scenario;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioListener;
import com.ai.util.general.Utils;
import com.ai.util.plot.BNPlotPanel;
import com.ai.util.plot.PlotTimePanel;
import com.ai.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.UndoableEditEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.JGraph;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.GraphUndoManager;
import org.jgraph.graph.Port;
import org.jgraph.graph.PortView;
import org.jgraph.graph.VertexView;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EditorPanel extends JPanel implements GraphSelectionListener, KeyListener {

	private static final Log m_log = LogFactory.getLog(EditorPanel.class);

	/**
	 * Fixed plot size, used for the preferred sizes of the plot panels and for the height kept
	 * under the graph by the vertical divider.
	 */
	private static final int PLOT_PANEL_HEIGHT = 300;
	private static final int PLOT_PANEL_WIDTH = 700;

	private final JScrollPane graphPanel;
	private JScrollPane plotPanel;
	private final JSplitPane graphJSplitPane;

	protected BNPlotPanel bnPlotPanel;
	/**
	 * Keyed by node name. The concurrent map lets createNewRawDataPanels remove entries while
	 * iterating its keySet without a ConcurrentModificationException.
	 */
	protected Map<String, PlotTimePanel> rawDataPanelsMap = new ConcurrentHashMap<String, PlotTimePanel>();
	/**
	 * Time origin in epoch seconds for the result plot; computeDelta subtracts it, and resetBNPlot
	 * moves it to now.
	 */
	private Long startPoint = System.currentTimeMillis() / 1000;

	/**
	 * Controller
	 */
	private ModelController m_controller;

	/**
	 * Model
	 */
	private BayesianNetworkGraphModel m_graphModel;
	/**
	 * These list models are shared by reference between the controller, which fills them, and
	 * ScenarioNodePanel, which shows them.
	 */
	private SortedNodesListModel m_nextActionsListModel;
	private NodesWithTestListModel m_nodesWithTestListModel;
	private NodesWithActionListModel m_nodesWithActionListModel;
	private ExplanatoryListModel m_explanatoryListModel;
	private TargetNode m_targetNode;

	/**
	 * GUI elements
	 */
	private JGraph m_graph;
	private TargetNodePanel m_targetNodePanel;
	private ScenarioNodePanel m_scenarioNodePanel;
	private ScenarioControlPanel m_scenarioControlPanel;
	private JSplitPane m_splitPane;
	private StatusPanel statusPanel;

	/**
	 * Assigned in the constructor before the toolbar exists; its listener calls
	 * updateHistoryButtons, which needs m_undo and m_redo, so createToolBar must run before the
	 * first undoable graph edit.
	 */
	private GraphUndoManager m_undoManager;

	/**
	 * These actions are all assigned in createToolBar; the selection, key and history handlers
	 * read them afterwards.
	 */
	private Action m_undo;
	private Action m_redo;
	
	private Action m_remove;
	private Action m_cut;
	private Action m_copy;
	private Action m_paste;
	
	/**
	 * Number of data points passed to every BNPlotPanel this class builds.
	 */
	private int dataPoints = 100;

	
	/**
	 * EditorPanel ctor.
	 * 1.) create the model;
	 * 2.) create the initial target node;
	 * 3.) create the view
	 * 3.b) common controller;
	 * 4.) add listeners
	 */
	public EditorPanel() {
		/**
		 * implementation of 1.)-3.)
		 */
		setLayout(new BorderLayout());

		/**
		 * model init
		 */
		m_graphModel = new BayesianNetworkGraphModel();
		// One target node is shared by the controller, the scenario control panel and the plot
		// observer registered at the end of the constructor.
		m_targetNode = new TargetNode();
		m_nextActionsListModel = new SortedNodesListModel();
		m_nodesWithTestListModel = new NodesWithTestListModel();
		m_nodesWithActionListModel = new NodesWithActionListModel();
		m_explanatoryListModel = new ExplanatoryListModel();
		// The status panel is built before the controller because the controller receives it.
		statusPanel = new StatusPanel();
		add(statusPanel, BorderLayout.SOUTH);
		statusPanel.setStatusLabel("");

		/**
		 * create common controller for all views
		 */
		this.m_controller = new ModelController(m_graphModel,
				new Graph(),
				m_targetNode,
				m_nextActionsListModel,
				m_nodesWithTestListModel,
				m_nodesWithActionListModel,
				m_explanatoryListModel,
				statusPanel
				);

		// Each test result goes to both plots; addPoint and addRawData are synchronized on this
		// panel, so they do not interleave with a plot swap or reset.
		m_controller.addTestScenarioListener(new TestScenarioListener() {
			@Override
			public void processTestResult(String node, TestResult r) {
				addPoint(node, r.getObserverState());
				addRawData(node, r.getRawData());
			}
		});

		/**
		 * view: graph panel
		 */
		m_graph = new MyGraph(m_graphModel);
		// Use a Custom Renderer
		m_graph.getGraphLayoutCache().setFactory(
				new DefaultCellViewFactory() {
					// Every vertex is rendered with BayesianNodeView instead of the default vertex
					// view.
					protected VertexView createVertexView(final Object v) {
						return new BayesianNodeView(v);
					}
				});

		m_undoManager = new GraphUndoManager() {
			@Override
			public void undoableEditHappened(final UndoableEditEvent e) {
				// The edit is recorded first, so canUndo and canRedo already reflect it when the
				// buttons are refreshed.
				super.undoableEditHappened(e);
				updateHistoryButtons();
			}
		};

		// Add a Graph Undo Manager
		m_graph.getModel().addUndoableEditListener(m_undoManager);
		// Add Selection Listener
		m_graph.getSelectionModel().addGraphSelectionListener(this);
		// Lets the Delete key remove the selection while the graph has focus.
		m_graph.addKeyListener(this);

		/**
		 * view: all panels together
		 * 1.) tool bar
		 * 2.) target node
		 * 3.) scenario
		 * 4.) test and actions
		 */
		add(createToolBar(), BorderLayout.NORTH);
		JPanel rightPanel = new JPanel(new BorderLayout());

		// This control panel is the only child panel handed a reference to this editor.
		m_scenarioControlPanel = new ScenarioControlPanel(this, m_controller, m_targetNode, m_graphModel);
		rightPanel.add(m_scenarioControlPanel, BorderLayout.NORTH);

		m_targetNodePanel = new TargetNodePanel(m_controller);
		rightPanel.add(m_targetNodePanel, BorderLayout.SOUTH);

		m_scenarioNodePanel = new ScenarioNodePanel(m_controller, m_nextActionsListModel, m_nodesWithTestListModel,
				m_nodesWithActionListModel, m_explanatoryListModel);
		rightPanel.add(m_scenarioNodePanel, BorderLayout.CENTER);

		graphPanel = new JScrollPane(m_graph);

		// Placeholder plot with no nodes or states; createNewPlot replaces it once a network is
		// available.
		bnPlotPanel = new BNPlotPanel("Result", new ArrayList<String>(), new ArrayList<String>(), dataPoints, PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT);
		plotPanel = new JScrollPane(bnPlotPanel);

		plotPanel.setVisible(false);

		// The graph sits on top and the plot below; updateSplitPanels sets the divider.
		graphJSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, graphPanel, plotPanel);

		graphPanel.setMinimumSize(new Dimension(100, 100));
		// Whatever happens to the split pane, the plot's preferred size is reset to 700 by 300, so
		// layout passes cannot stretch or shrink it.
		graphJSplitPane.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(final ComponentEvent e) {
				plotPanel.setPreferredSize(new Dimension(PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT));
			}

			@Override
			public void componentMoved(final ComponentEvent e) {
				plotPanel.setPreferredSize(new Dimension(PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT));
			}

			@Override
			public void componentShown(final ComponentEvent e) {
				plotPanel.setPreferredSize(new Dimension(PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT));
			}

			@Override
			public void componentHidden(final ComponentEvent e) {
				plotPanel.setPreferredSize(new Dimension(PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT));
			}
		});

		// left part: Bayesian Network graph
		m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, graphJSplitPane, rightPanel);
		add(m_splitPane, BorderLayout.CENTER);

		// Any resize of the whole editor recomputes both divider positions from the new size.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateSplitPanels();
			}
		});

		// 4.) add listeners
		m_targetNode.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// Any target-node notification rebuilds the plots for the current network and
				// leaves them hidden.
				createNewPlot(false);
			}
		});

		m_controller.addScenarioListener(new ScenarioListener() {
			@Override
			public void updateScenario(ScenarioType scenarioType, ScenarioStatus scenarioStatus) {
				// Scenario type and status changes are only reported in the status bar.
				updateStatus("Scenario type: " + scenarioType + ", status " + scenarioStatus);
			}
		});
	}

	/**
	 * Collects every node and the union of their states in first-seen order without duplicates,
	 * e.g. A with {ok, fail} and B with {fail, unknown} gives [ok, fail, unknown]. It then builds
	 * a new result plot as wide as this panel, rebuilds the raw-data panels, wraps them in a new
	 * scroll pane and swaps that in as the bottom of the graph split.
	 */
	public void createNewPlot(boolean visible) {
		m_log.debug("createNewPlot . " + visible);
		BayesianNetwork bayesianNetwork = m_controller.getBayesianNetwork();
		ArrayList<String> states = new ArrayList<String>();
		ArrayList<String> nodes = new ArrayList<String>();

		for (String node : bayesianNetwork.getAllNodes()) {
			nodes.add(node);
			for (String state : bayesianNetwork.getStates(node)) {
				if (!states.contains(state)) {
					states.add(state);
				}
			}
		}

		// The old panel is dropped and a new one is built with the current network's nodes and
		// states, so the plot matches the loaded network. Replaced under the lock of addPoint, so
		// no point meets the null panel.
		synchronized (this) {
			bnPlotPanel = null;

			bnPlotPanel = new BNPlotPanel("Result", nodes, states, dataPoints, getSize().width, PLOT_PANEL_HEIGHT);
		}
		m_scenarioControlPanel.hidePlot = false;

		// Raw panels are rebuilt before the container is filled, so the container holds only the
		// new panels.
		createNewRawDataPanels(bayesianNetwork.getAllNodesWithTests());
		JPanel pContainer = new JPanel();
		pContainer.add(bnPlotPanel);

		// Raw panels are added in the map's iteration order, which need not match the network's
		// node order.
		for (String key : rawDataPanelsMap.keySet()) {
			pContainer.add(rawDataPanelsMap.get(key));
		}

		// A new scroll pane is made each time; the field is replaced, so showBNPlot and
		// updateSplitPanels act on the latest one.
		plotPanel = new JScrollPane(pContainer);
		plotPanel.setVisible(visible);

		// The component swap and divider update are posted to the Swing event thread, whichever
		// thread notified the target-node change.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_log.debug("new bnPlotPanel");
				graphJSplitPane.setBottomComponent(plotPanel);
				updateSplitPanels();

			}
		});
	}

	/**
	 * Resets and drops every existing raw panel, then makes a fresh one per node name; a repeated
	 * name keeps only the last panel, and an empty collection leaves the map empty.
	 */
	private void createNewRawDataPanels(Collection<String> nodes) {
		for (String key : rawDataPanelsMap.keySet()) {
			m_log.debug("reset plot for " + key);
			rawDataPanelsMap.get(key).resetAll();
			rawDataPanelsMap.remove(key);
		}

		for (String node : nodes) {
			PlotTimePanel plotTimePanel = new PlotTimePanel(node, "raw data", PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT);
			m_log.debug("add raw plot panel for " + node);
			rawDataPanelsMap.put(node, plotTimePanel);
		}
	}

	public ModelController getController() {
		return m_controller;
	}

	/**
	 * Synchronized with addPoint, so a point never lands between the new time origin and the
	 * cleared data; points added afterwards start again near slot 0.
	 */
	public synchronized void resetBNPlot() {
		m_log.debug("resetBNPlot");
		startPoint = System.currentTimeMillis() / 1000;
		m_log.debug("reset the point " + startPoint);
		if (bnPlotPanel != null) {
			bnPlotPanel.resetData();
		}

		// Raw panels are kept but emptied; unlike createNewRawDataPanels, no entry is removed.
		if (m_controller != null) {
			for (String key : rawDataPanelsMap.keySet()) {
				m_log.debug("reset plot for " + key);
				rawDataPanelsMap.get(key).resetAll();

			}
		}
	}

	public void remove(Object[] cells) {
		String methodWithParams = "remove(" + cells + ")";
		m_log.debug(methodWithParams);
		m_graph.getModel().remove(cells);
	}

	/**
	 * Returns number of objects in the graph.
	 */
	protected int getCellCount(JGraph graph) {
		// getDescendants returns the roots together with everything nested under them, so ports
		// and child cells are counted too.
		Object[] cells = graph.getDescendants(graph.getRoots());
		return cells.length;
	}

	/**
	 * Returns true if the object is a group and has visible children.
	 */
	public boolean isGroup(Object cell) {
		// Passing false looks up an existing view without creating one, so a cell without a view
		// counts as no group.
		CellView view = m_graph.getGraphLayoutCache().getMapping(cell, false);
		if (view != null) {
			return !view.isLeaf();
		}
		return false;
	}

	public void undo() {
		try {
			// A failing undo, e.g. with nothing to undo, is only printed; the finally block
			// refreshes the buttons either way.
			m_undoManager.undo(m_graph);
		} catch (Exception ex) {
			System.err.println(ex);
		} finally {
			updateHistoryButtons();
		}
	}

	public void redo() {
		try {
			m_undoManager.redo(m_graph);
		} catch (Exception ex) {
			System.err.println(ex);
		} finally {
			updateHistoryButtons();
		}
	}

	/**
	 * Both buttons follow the undo manager's state for this graph.
	 */
	protected void updateHistoryButtons() {
		m_undo.setEnabled(m_undoManager.canUndo(m_graph));
		m_redo.setEnabled(m_undoManager.canRedo(m_graph));
	}

	public void valueChanged(final GraphSelectionEvent e) {
		// Update Button States based on Current Selection
		boolean enabled = !m_graph.isSelectionEmpty();
		m_remove.setEnabled(enabled);
		m_copy.setEnabled(enabled);
		m_cut.setEnabled(enabled);
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			// Reuses the toolbar's remove action; that action ignores its event, so null is
			// accepted.
			m_remove.actionPerformed(null);
		}
	}

	public void showBNPlot(boolean flag) {
		// Acts on the current plot scroll pane, which createNewPlot may have replaced.
		plotPanel.setVisible(flag);
		updateSplitPanels();
	}

	private void updateSplitPanels() {

		// Deferred to the event thread and reads sizes when it runs. The right column gets 300 px
		// and the plot gets PLOT_PANEL_HEIGHT, e.g. a 1200 by 800 panel puts the dividers at x 900
		// and y 500.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				bnPlotPanel.setPreferredSizeForPanels(PLOT_PANEL_WIDTH, PLOT_PANEL_HEIGHT);
				m_splitPane.setDividerLocation(getSize().width - 300);
				graphJSplitPane.setDividerLocation(getSize().height - PLOT_PANEL_HEIGHT);
			}
		});
	}

	/**
	 * Graph view set up for connect mode: ports are visible from the start, cells cannot be
	 * resized or relabelled in place, edges cannot be detached, and moves snap to a 6-unit grid.
	 */
	public class MyGraph extends JGraph {

		public MyGraph(final GraphModel model) {
			super(model);
			setMarqueeHandler(new MyMarqueeHandler());
			setBackground(BayesianNetworkGraphModel.BACKGROUND);
			setSizeable(false);
			setDisconnectable(false);
			setPortsVisible(true);
			setGridEnabled(true);
			setGridSize(6.0);
			setAntiAliased(true);
			setEditable(false);

		}

		/**
		 * Custom cell size routines
		 */
		public void updateAutoSize(CellView view) {
			// Instead of resizing a vertex to fit its content, it clears the vertex's auto-size
			// flag so it keeps its size; ports and edges are not touched.
			if (view != null && GraphConstants.isAutoSize(view.getAllAttributes()) && !(view.getCell() instanceof Port)
					&& !(view.getCell() instanceof Edge)) {
				GraphConstants.setAutoSize(view.getAllAttributes(), false);
			}
		}

	}

	//
	// Custom Marquee Handler
	//
	/**
	 * Custome MarqueeHandler that Connects Vertices and Displays PopUp Menus
	 */
	public class MyMarqueeHandler extends BasicMarqueeHandler {

		// Holds the Start and the Current Point
		protected Point2D m_start, m_current;
		// Holds the first and the current port
		protected PortView m_port, m_firstPort;

		// Override to Gain Control (for PopupMenu and ConnectMode)
		public boolean isForceMarqueeEvent(final MouseEvent e) {
			// Right clicks are always taken by this handler so the popup works on cells as well as
			// on empty space.
			if (SwingUtilities.isRightMouseButton(e)) {
				return true;
			}

			// Find and remember Port
			m_port = getSourcePortAt(e.getPoint());

			// If Port Found and in ConnectMode (=Ports Visible)
			if (m_port != null && m_graph.isPortsVisible()) {
				return true;
			}

			return super.isForceMarqueeEvent(e);
		}

		// Display PopupMenu or Remember Start Location and First Port
		public void mousePressed(final MouseEvent e) {
			// If Right Mouse Button
			if (SwingUtilities.isRightMouseButton(e)) {
				// Find Cell at the Screen Point (JGraph scales it); the Popup gets Model Coordinates
				Point2D loc = m_graph.fromScreen(e.getPoint());
				// The screen point is used for the hit test, and the model point from fromScreen
				// is what Insert uses to place a new node.
				Object cell = m_graph.getFirstCellForLocation(e.getX(), e.getY());
				JPopupMenu menu = createPopupMenu(new Point((int) loc.getX(), (int) loc.getY()), cell);
				menu.show(m_graph, e.getX(), e.getY());
			} // Else if in ConnectMode and Remember Point and Start Port
			else if (m_port != null && !e.isConsumed() && m_graph.isPortsVisible()) {
				// The connector starts at the port's location converted to screen coordinates, the
				// same space as the drag points.
				m_start = m_graph.toScreen(m_port.getLocation(null));
				m_firstPort = m_port;
				e.consume();
			} else {
				super.mousePressed(e);
			}
		}

		// Find Port under Mouse and Repaint Connector
		public void mouseDragged(final MouseEvent e) {
			// If remembered Start Point is Valid
			if (m_start != null && !e.isConsumed()) {
				// Fetch Graphics from Graph
				Graphics g = m_graph.getGraphics();
				// Xor-Paint the old Connector (Hide old Connector)
				paintConnector(Color.black, m_graph.getBackground(), g);
				// If Port was found then Point to Port Location
				m_port = getTargetPortAt(e.getPoint());
				if (m_port != null) {
					m_current = m_graph.toScreen(m_port.getLocation(null));
				} // Else If no Port was found then Point to Mouse Location
				else {
					// With no port under the mouse, the line end snaps to the grid.
					m_current = m_graph.snap(e.getPoint());
				}
				// Xor-Paint the new Connector
				paintConnector(m_graph.getBackground(), Color.black, g);
				g.dispose();
				e.consume();
			}
			// The base handler still gets every drag, so marquee selection keeps working when no
			// connection is being drawn.
			super.mouseDragged(e);

		}

		/**
		 * Find Port under Mouse in Graph and return it
		 */
		public PortView getSourcePortAt(final Point point) {
			// Find a Port View at the Screen Point (JGraph scales it to Model Coordinates)
			return m_graph.getPortViewAt(point.getX(), point.getY());
		}

		/**
		 * Find the childnode for dropping the target
		 */
		protected PortView getTargetPortAt(final Point point) {
			// Find Cell under Point
			Object cell = m_graph.getFirstCellForLocation(point.x, point.y);
			// Dropping anywhere on a vertex picks its first port that is not the start port, so
			// the target need not be hit exactly; otherwise it falls back to the port under the
			// point.
			for (int i = 0; i < m_graph.getModel().getChildCount(cell); i++) {
				Object tmp = m_graph.getModel().getChild(cell, i);
				tmp = m_graph.getGraphLayoutCache().getMapping(tmp, false);
				if (tmp instanceof PortView && tmp != m_firstPort) {
					return (PortView) tmp;
				}
			}

			return getSourcePortAt(point);
		}

		// Connect the First Port and the Current Port in the Graph or Repaint
		public void mouseReleased(final MouseEvent e) {

			// Target (Current) Port must be Valid
			if (e != null
					&& !e.isConsumed() && m_port != null && m_firstPort != null && m_firstPort != m_port) {
				// Only a drag from one port to a different port connects; a release on the start
				// port or on empty space just repaints to clear the XOR line. All four fields are
				// reset in every case.
				m_graphModel.connect((Port) m_firstPort.getCell(), (Port) m_port.getCell());
				e.consume();
			} // Else Repaint (Clear Connector)
			else {
				m_graph.repaint();
			}
			// Reset Global Vars
			m_firstPort = null;
			m_port = null;
			m_start = null;
			m_current = null;
			super.mouseReleased(e);
		}

		public void mouseMoved(final MouseEvent e) {
			if (e != null
					&& this.getSourcePortAt(e.getPoint()) != null
					// Check Mode and Find Port
					&& !e.isConsumed() && m_graph.isPortsVisible()) {
				// The hand cursor marks a port that can start a connection while ports are
				// visible.
				m_graph.setCursor(new Cursor(Cursor.HAND_CURSOR));
				e.consume();
			}
			super.mouseMoved(e);
		}

		/**
		 * Use Xor-Mode on Graphics to Paint Connector
		 */
		protected void paintConnector(Color fg, Color bg, Graphics g) {
			// Set Foreground
			g.setColor(fg);
			// Set Xor-Mode Color
			g.setXORMode(bg);
			// Highlight the Current Port
			Graphics portGraphics = m_graph.getGraphics();
			// The highlight is drawn through its own Graphics, separate from the XOR-mode one used
			// for the line, and that copy is disposed at once.
			paintPort(portGraphics);
			portGraphics.dispose();
			// If Valid First Port, Start and Current Point
			if (m_firstPort != null && m_start != null && m_current != null) {
				// Then Draw A Line From Start to Current Point
				g.drawLine((int) m_start.getX(), (int) m_start.getY(), (int) m_current.getX(), (int) m_current.getY());
			}
		}

		/**
		 * Use the Preview Flag to Draw a Highlighted Port
		 */
		protected void paintPort(Graphics g) {
			// If Current Port is Valid 
			if (m_port != null) {
				// If Not Floating Port...
				boolean o = (GraphConstants.getOffset(m_port.getAttributes()) != null);
				// ...Then use Parent's Bounds
				Rectangle2D r = (o) ? m_port.getBounds() : m_port.getParentView().getBounds();
				// Scale from Model to Screen
				r = m_graph.toScreen(r);
				// Add Space For the Highlighted Port
				r = new Rectangle((int) r.getX() - 3, (int) r.getY() - 3, (int) r.getWidth() + 6,
						(int) r.getHeight() + 6);
				// The final true asks for preview painting, which draws the port highlighted.
				m_graph.getUI().paintCell(g, m_port, r, true);
			}
		}
	}

	/**
	 * Creates the popup menu
	 */
	public JPopupMenu createPopupMenu(final Point pt, final Object cell) {
		// Edges and ports get only the shared items; vertices also get Edit, Set target node,
		// States and, for sub-network nodes, Show BN network. Remove and Insert are added for
		// every click, including empty space.
		JPopupMenu menu = new JPopupMenu();
		if (cell != null) {
			final DefaultGraphCell graphCell = (DefaultGraphCell) cell;
			if (m_graphModel.isEdge(graphCell) || m_graphModel.isPort(graphCell)) {
				// nothing ...
			} else {
				menu.add(new AbstractAction("Edit") {
					@Override
					public void actionPerformed(ActionEvent e) {
						JComponent parent = EditorPanel.this;

						// The network node is found by the cell's user object text, so cell labels
						// must match node names.
						Node node = m_controller.getGraph().getNode(graphCell.getUserObject().toString());
						String oldName = node.getName();
						EditNodeDialog dialog = new EditNodeDialog(SwingUtils.getFrame(EditorPanel.this), m_controller.getGraph(), node,
								m_controller.getPluginManager(),
								m_graphModel);

						dialog.pack();
						// The dialog is centered across and placed at the golden-ratio height,
						// e.g. a panel 800 high gives 800 - 800/1.618 = 305, less half the
						// dialog's height.
						int x = parent.getLocation().x + Math.abs((parent.getWidth() - dialog.getWidth()) / 2);
						int y = parent.getLocation().y + Math.abs((int) (parent.getHeight() - parent.getHeight() / 1.618)
								- dialog.getHeight() / 2);
						dialog.setLocation(x, y);
						dialog.setModal(true);
						dialog.setVisible(true);

						// Runs after the modal dialog closes, with the name before and after
						// editing, so the controller can follow a rename.
						m_controller.nodeEdited(oldName, node.getName());
					}
				});
				menu.add(new AbstractAction("Set target node") {
					@Override
					public void actionPerformed(ActionEvent e) {
						String nodeName = (String) graphCell.getUserObject();
						JFrame parent = SwingUtils.getFrame(EditorPanel.this);
						EditConditionDialog dialog = new EditConditionDialog(parent, m_controller.getGraph().getNode(
								nodeName));
						int x = parent.getLocation().x + (parent.getWidth() - dialog.getWidth()) / 2;
						int y = parent.getLocation().y + (int) (parent.getHeight() - parent.getHeight() / 1.618)
								- dialog.getHeight() / 2;
						dialog.setLocation(x, y);
						dialog.setModal(true);
						dialog.setVisible(true);
						// A null condition leaves the target unchanged.
						if (dialog.getCondition() != null) {
							m_controller.getTargetNode().setTarget(nodeName, dialog.getCondition());
							m_graph.repaint();
							updateStatus("Target node " + nodeName + " selected");
						}
					}
				});
				menu.addSeparator();
				JMenu menuItemStates = new JMenu("States");
				menu.add(menuItemStates);
				Node node = m_controller.getGraph().getNode(graphCell.getUserObject().toString());
				ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
				// Explanatory nodes get an empty States submenu; other nodes get one check item
				// per category, checked when it equals the observed category.
				if (!chn.isExplanatory()) {
					for (int i = 0; i < chn.getVariable().getCategories().length; i++) {
						JCheckBoxMenuItem stateItem = new JCheckBoxMenuItem(new SetObservedStateAction(m_controller, node,
								chn.getVariable().getCategories()[i]));
						stateItem.setSelected(chn.getVariable().getCategories()[i].equals(chn.getVariable()
								.getObservedCategory()));
						menuItemStates.add(stateItem);
					}
				}
				menu.addSeparator();
				if (m_controller.getBayesianNetwork().isBNNode(node.getName())) {
					final URL bnUrl = m_controller.getBayesianNetwork().getBNUrl(node.getName());
					if (bnUrl != null) {
						menu.add(new AbstractAction("Show BN network") {
							@Override
							public void actionPerformed(ActionEvent e) {
								// The sub-network opens in a separate editor with its own
								// controller, and its target is set to this node's name with a
								// Condition built from the first state this node has in the parent
								// network.
								final EditorPanel childPanel = new EditorPanel();

								JFrame jFrame = new JFrame(node.getName());

								jFrame.setContentPane(childPanel);
								jFrame.setSize(640, 480);
								jFrame.setPreferredSize(new Dimension(640, 480));
								jFrame.setLocation(0, 0);

								try {
									childPanel.m_controller.open(bnUrl);
									childPanel.m_controller.getTargetNode()
											.setTarget(node.getName(),
													new Condition(0.9, 0, m_controller.getBayesianNetwork().getStates(
															node.getName())[0]));
								} catch (ParseException e1) {
									e1.printStackTrace();
									JOptionPane.showMessageDialog(EditorPanel.this, e1.getMessage());
									// On a parse error, the message is shown and the new frame is
									// never displayed.
									return;
								}

								if (m_controller.getScenarioConfig() != null) {
									Scenario scenario = m_controller.getScenarioConfig().getChildTestScenario(
											childPanel.m_controller.getTargetNode().getName());
									if (scenario != null) {
										// Results of the child test scenario are applied to the
										// child network on the event thread and only for nodes it
										// contains; a multi-state result is used when present,
										// otherwise the single observed state.
										scenario.addTestScenarioListener(new TestScenarioListener() {
											@Override
											public void processTestResult(final String node, final TestResult r) {
												m_log.info("scenario listener:" + node + ", " + r.getName() + ":"
														+ r.getObserverState());
												SwingUtilities.invokeLater(new Runnable() {
													@Override
													public void run() {
														if (childPanel.m_controller.getBayesianNetwork().getAllNodes()
																.contains(node)) {
															if (r.getObserverStates() == null) {
																childPanel.m_controller.getBayesianNetwork().setObservation(
																		node, r.getObserverState());
															} else {
																childPanel.m_controller.getBayesianNetwork().setObservations(
																		node, r.getObserverStates());
															}
															childPanel.m_controller.observationChanged(node, r.getObserverState());
														}
													}
												});
											}
										});
									}
								}

								jFrame.setVisible(true);
							}
						});
						menu.addSeparator();
					}
				}
			}
		}

		menu.add(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes the current selection, not necessarily the cell that was right-clicked.
				m_remove.actionPerformed(e);
			}
		});
		menu.addSeparator();

		menu.add(new AbstractAction("Insert") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Inserts at the model point of the click, with a name generated by the network.
				m_graphModel.insert(pt, m_controller.getGraph().generateNodeName());
			}
		});

		// nodeName stays null for a click on empty space or on a cell without a user object, and
		// is passed as is to hasTests and hasRepairActions.
		final DefaultGraphCell graphCell = (DefaultGraphCell) cell;
		String nodeName = null;
		if (graphCell != null && graphCell.getUserObject() != null) {
			nodeName = (String) graphCell.getUserObject();
		}
		if (m_controller.getBayesianNetwork().hasTests(nodeName)) {
			menu.addSeparator();
			final String finalNodeName = nodeName;
			menu.add(new AbstractAction("Execute test") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This panel is passed along to the controller with the test request.
					m_controller.testNode(finalNodeName, EditorPanel.this);
				}
			});
		}
		if (m_controller.getBayesianNetwork().hasRepairActions(nodeName)) {
			final String finalNodeName = nodeName;
			menu.add(new AbstractAction("Execute action") {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_controller.executeAction(finalNodeName);
				}
			});
		}
		return menu;
	}

	private EventRedirector createEventRedirector(Action action, String imageName) {
		return new EventRedirector(action, SwingUtils.createImageIcon(imageName));
	}

	public JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		// Toolbar inserts always go to the fixed model point (10, 10).
		toolbar.add(new AbstractAction("", SwingUtils.createImageIcon("insert.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_graphModel.insert(new Point(10, 10), m_controller.getGraph().generateNodeName());
			}
		});
		// Toggles connect mode, which the marquee handler checks through isPortsVisible, and swaps
		// the icon to match, scaled to 16 by 16.
		toolbar.add(new AbstractAction("", SwingUtils.createImageIcon("connecton.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_graph.setPortsVisible(!m_graph.isPortsVisible());
				URL connectUrl = null;
				if (m_graph.isPortsVisible()) {
					connectUrl = getClass().getClassLoader().getResource("connecton.png");
				} else {
					connectUrl = getClass().getClassLoader().getResource("connectoff.png");
				}
				Image image = new ImageIcon(connectUrl).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
				putValue(Action.SMALL_ICON, new ImageIcon(image));
			}
		});
		toolbar.addSeparator();

		// Edit Commands
		m_undo = new AbstractAction("", SwingUtils.createImageIcon("undo.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		};
		// Both history buttons start disabled; updateHistoryButtons enables them once there is
		// history.
		m_undo.setEnabled(false);
		toolbar.add(m_undo);
		m_redo = new AbstractAction("", SwingUtils.createImageIcon("redo.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		};
		m_redo.setEnabled(false);
		toolbar.add(m_redo);

		toolbar.addSeparator();

		// Copy Action
		m_copy = createEventRedirector(TransferHandler.getCopyAction(), "copy.png");
		toolbar.add(m_copy);
		// Paste Action
		m_paste = createEventRedirector(TransferHandler.getPasteAction(), "paste.png");
		toolbar.add(m_paste);
		// Cut Action
		m_cut = createEventRedirector(TransferHandler.getCutAction(), "cut.png");
		toolbar.add(m_cut);
		// Remove Action
		m_remove = new AbstractAction("", SwingUtils.createImageIcon("delete.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!m_graph.isSelectionEmpty()) {
					Object[] cells = m_graph.getSelectionCells();
					// Descendants are included so a removed vertex takes its ports and children
					// with it.
					cells = m_graph.getDescendants(cells);
					remove(cells);
				}
			}
		};
		m_remove.setEnabled(false);
		toolbar.add(m_remove);

		// Zoom Std
		toolbar.addSeparator();
		toolbar.add(new AbstractAction("", SwingUtils.createImageIcon("zoom.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_graph.setScale(1.0);
			}
		});
		// Zoom In
		toolbar.add(new AbstractAction("", SwingUtils.createImageIcon("zoomin.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click doubles or halves the scale, e.g. 1.0 becomes 2.0 then 4.0; there are
				// no bounds.
				m_graph.setScale(2 * m_graph.getScale());
			}
		});
		// Zoom Out
		toolbar.add(new AbstractAction("", SwingUtils.createImageIcon("zoomout.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_graph.setScale(m_graph.getScale() / 2);
			}
		});

		toolbar.addSeparator();

		return toolbar;
	}

	/**
	 * Both times are whole epoch seconds, so the slot is the count of whole-second boundaries
	 * passed, e.g. start 1000 and now 1042 give slot 42.
	 */
	private int computeDelta() {
		m_log.debug("computeDelta()");
		Long now = System.currentTimeMillis() / 1000;
		m_log.debug("computeDelta() new point  " + now);
		int delta = (int) (now - startPoint);
		m_log.debug("computeDelta() delta is " + delta);
		return delta;
	}

	/**
	 * Synchronized with the plot swap in createNewPlot and with resetBNPlot. Any plot error is
	 * logged and the point is dropped.
	 */
	public synchronized void addPoint(String node, String state) {
		int timeSlot = computeDelta();

		m_log.debug("Plot at:" + timeSlot + ", " + node + "[" + state + "]");

		try {
			bnPlotPanel.setValue(timeSlot, node, state);
			bnPlotPanel.refreshWithNewData();
		} catch (Exception e) {
			m_log.error("Failed to add the point " + e.getLocalizedMessage());
		}

	}

	/**
	 * Null data, nodes without tests and nodes without a raw panel are skipped. The data is parsed
	 * as a JSON object and each key becomes one series; values that Utils.getDouble cannot convert
	 * are skipped, and malformed JSON is only logged.
	 */
	public synchronized void addRawData(String node, String rawData) {
		if (rawData == null) {
			return;
		}
		if (m_controller.getBayesianNetwork().hasTests(node)) {
			m_log.debug("addRawData, " + node + "[" + rawData + "]");
			if (rawDataPanelsMap.get(node) != null) {
				m_log.debug("add value for the plot " + node);
				try {
					JSONObject json = (JSONObject) new JSONParser().parse(rawData);
					for (Object key : json.keySet()) {
						try {
							double value = Utils.getDouble(json.get(key));
							// Raw values are stamped with wall-clock milliseconds, unlike
							// addPoint's whole-second slots.
							rawDataPanelsMap.get(node).addValue(key.toString(), System.currentTimeMillis(), value);
						} catch (Exception e) {
							continue;
						}

					}

				} catch (org.json.simple.parser.ParseException e) {
					e.printStackTrace();
					m_log.error(e.getMessage());
				}
			} else {
				m_log.debug("node " + node + " has no raw panel");
			}

		}
	}

	public synchronized void updateStatus(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Posted to the event thread so any caller thread can update the label; invalidate
				// then validate lays the status bar out again for the new text.
				statusPanel.setStatusLabel(status);
				statusPanel.invalidate();
				statusPanel.validate();

			}
		});

	}

	/**
	 * Wraps an action behind an icon and forwards every event to it.
	 */
	protected class EventRedirector extends AbstractAction {
		protected Action m_action;

		// Construct the "Wrapper" Action
		public EventRedirector(Action action, ImageIcon imageIcon) {
			super("", imageIcon);
			this.m_action = action;
		}

		// Redirect the Actions with the Graph as the Source
		public void actionPerformed(ActionEvent e) {
			// A new event is built with the graph as source, keeping the event's ID, command and
			// modifiers, so the wrapped transfer action acts on the graph.
			e = new ActionEvent(m_graph, e.getID(), e.getActionCommand(), e.getModifiers());
			m_action.actionPerformed(e);
		}
	}
}
