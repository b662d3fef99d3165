/*
 * Keeps three views of one network in step: the JGraph model drawn on screen, the javabayes Graph
 * that is edited and saved, and an ObservableBayesianNetwork rebuilt from that Graph after each
 * structural or observation change. Edits made in the UI reach the Graph through a graph-model
 * listener. Loading a file, URL, reader, network object or remote scenario replaces the Graph and
 * redraws the UI model with both listeners switched off. After each rebuild the node list models
 * are refreshed before vertex attributes are recomputed, because colors and labels read positions
 * in the sorted list. Test results, repair actions, local scenarios and a background poller of a
 * remote server all feed observations back through observationChanged.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.model.Pair;
import com.ai.bayes.parser.WriteJSON;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.plugins.BNSensorPluginManager;
import com.ai.bayes.scenario.ActionRegistry;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.RepairAction;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioListener;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

public class ModelController {

	/**
	 * Static so that the static dumpNode can log through it as well.
	 */
	final static Log m_log = LogFactory.getLog(ModelController.class); 

	/**
	 * The constructor always replaces this default with the model it is given, so the listener is
	 * attached to the caller's model.
	 */
	private BayesianNetworkGraphModel m_uiGraphModel = new BayesianNetworkGraphModel();
	/**
	 * Replaced wholesale by open and setBayesianNetwork, so a Graph obtained earlier through
	 * getGraph is no longer the one the handlers edit.
	 */
	private Graph m_graph;

	private TargetNode m_targetNode;
	private SortedNodesListModel m_sortedNodesListModel;
	private NodesWithTestListModel m_nodesWithTestListModel;
	private NodesWithActionListModel m_nodesWithActionListModel;
	private ExplanatoryListModel m_explanatoryListModel;
	/**
	 * Its network is swapped for a new BayesianNetwork built from m_graph after inserts, removals,
	 * observation changes and loads.
	 */
	private ObservableBayesianNetwork m_bayesianNetwork;

	/**
	 * Both listeners carry an enabled flag; bulk rebuilds switch them off so that cells inserted
	 * or removed for display are not mirrored back into m_graph.
	 */
	private MyGraphModelListener m_graphModelListener;
	private MyTargetNodeObserver m_targetNodeObserver;

	/**
	 * Set by saveAs and by open(String, File); save writes back to it.
	 */
	private File m_selectedFile = null;

	/**
	 * Stays null until createScenarioFromSettings runs; shutdown checks for null before using it.
	 */
	private ScenarioConfig scenarioConfig;
	/**
	 * Each startScenario takes the next value, so the first session id is 1.
	 */
	AtomicInteger sessionIdCounter = new AtomicInteger();
	//remote scenario controlling
	boolean remoteNetwork = false;
	/**
	 * Overwritten from the remote status on each remote open; shutdown uses it, in seconds, as the
	 * wait slice while the poller stops, while the poller itself sleeps a fixed 5 seconds.
	 */
	int remoteRefreshRate = 10; //10 sec..
	/**
	 * Created by startPollingRemoteServer; shutdownNow interrupts the poller's sleep, which ends
	 * its loop.
	 */
	private ExecutorService remoteService;
	/**
	 * Reads the server address from Config at construction; setHTTPAddress later updates both
	 * places.
	 */
	private BNHttpClient bnHttpClient = 
			new BNHttpClient(Config.getInstance().getHttpServerAddress());
	/**
	 * Set by open(RemoteScenarioStatus, boolean) and read by the polling thread on every round, so
	 * it must be set before polling starts.
	 */
	private RemoteScenarioStatus selectedRemoteScenarioStatus = null;
	
	StatusPanel statusPanel;
	
	/**
	 * Test and scenario listeners are copied into each new ScenarioConfig; test listeners are also
	 * notified directly by observationChanged.
	 */
	private List<TestScenarioListener> testScenarioListeners = new ArrayList<>();
	private List<ScenarioListener> scenarioListeners = new ArrayList<>();
	private List<RemoteScenarioListener> remoteScenarioListeners = new ArrayList<>();


	
	
	/**
	 * Constructor.
	 */
	public ModelController(BayesianNetworkGraphModel model, Graph graph,
			TargetNode targetNode, SortedNodesListModel nextActionsListModel, NodesWithTestListModel nodesWithTestListModel, NodesWithActionListModel nodesWithActionListModel, ExplanatoryListModel explanatoryListModel, StatusPanel statusPanel) {
		m_uiGraphModel = model;
		m_graph = graph;
		m_targetNode = targetNode;
		m_sortedNodesListModel = nextActionsListModel;
		m_nodesWithTestListModel = nodesWithTestListModel;
		m_nodesWithActionListModel = nodesWithActionListModel;
		m_explanatoryListModel = explanatoryListModel;

		// Built from the supplied graph so getBayesianNetwork returns a network before any file is
		// opened.
		m_bayesianNetwork = new ObservableBayesianNetwork();
		m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));

		m_graphModelListener = new MyGraphModelListener();
		// From here on, cells inserted, changed or removed in the UI model are mirrored into
		// m_graph.
		m_uiGraphModel.addGraphModelListener(m_graphModelListener);

		m_targetNodeObserver = new MyTargetNodeObserver();
		m_targetNode.addObserver(m_targetNodeObserver);
		
		this.statusPanel = statusPanel;
	}

	/*
	 * Observer sollten fuer Netzwerkmanipulationen unbedingt deaktiviert werden
	 */
	public Graph getGraph() {
		return m_graph;
	}

	public void addTestScenarioListener(TestScenarioListener testScenarioListener) {
		testScenarioListeners.add(testScenarioListener);
	}

	public void addScenarioListener(ScenarioListener scenarioListener) {
		scenarioListeners.add(scenarioListener);
	}

	public ScenarioConfig getScenarioConfig() {
		return scenarioConfig;
	}

	/**
	 * Updates both the global Config and this client, so later pings and downloads use the new
	 * address.
	 */
	public void setHTTPAddress(String httpAddress) {
		Config.getInstance().setHttpServerAddress(httpAddress);
		bnHttpClient.setHttpServerAddress(httpAddress);
	}

	public BNHttpClient getBnHttpClient() {
		return bnHttpClient;
	}

	/**
	 * Sets the value for remote network.
	 *
	 * @param remoteNetwork the new remote network
	 */
	private void setRemoteNetwork(boolean remoteNetwork) {
		this.remoteNetwork = remoteNetwork;
		for(RemoteScenarioListener remoteScenarioListener: remoteScenarioListeners) {
			// Type and status are passed as null; only the remote flag carries meaning in this
			// notification.
			remoteScenarioListener.updateRemoteScenario(null, null, remoteNetwork);
		}

	}
	
	/**
	 * Updates the bayesian network.
	 * 
	 * @param bayesianNetwork
	 * @param condition
	 * 			to set as target
	 * @param targetNode
	 */
	public void setBayesianNetwork(BayesianNetwork bayesianNetwork, Condition condition, String targetNode) {

	

		// First disable the notification from the target node and graph model
		// that would update the GUI lists and graph, as they are meaningless
		// while the graph is manipulated.
		m_targetNodeObserver.setEnabled(false);
		// With the graph listener enabled, clearing the old cells would delete the same-named
		// nodes from the new m_graph through handleRemoved.
		m_graphModelListener.setEnabled(false);

		// Update the target node and the bayesian network itself
		m_targetNode.setTarget(targetNode, condition);
		m_bayesianNetwork.setNetwork(bayesianNetwork);
		// m_graph now refers to the network's own graph, so later UI edits change that network's
		// graph.
		m_graph = bayesianNetwork.getGraph();

		// Clear the old graph
		while (m_uiGraphModel.getRootCount() > 0) {
			// Removes root 0 until none remain, because removing by index while counting upward
			// would skip cells.
			m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
		}

		// Add the new graph. First the nodes.
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			// Vertices are named after the nodes; the getPort lookups below find them by these
			// names, so nodes must be inserted before edges.
			m_uiGraphModel.insert(node.getPosition(), node.getName());
		}

		// Now the edges.
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			// getChildren may return null, which the loop treats as no children; each child edge
			// becomes a connection from this node's port to the child's port.
			for (Enumeration e = node.getChildren(); e != null
					&& e.hasMoreElements();) {
				Edge edge = (Edge) e.nextElement();
				Node target = edge.getNodeIn();
				m_uiGraphModel.connect(
						m_uiGraphModel.getPort(node.getName()),
						m_uiGraphModel.getPort(target.getName()));
			}
			// set the 2nd connection, once per node, children or not
			if(bayesianNetwork.getAllNodes().contains(node.getName())) {
				// Only names known to the network are asked for a Markov partner; a node without
				// one gets no second connection.
				if(bayesianNetwork.getMarkovNode(node.getName()) != null) {
					m_uiGraphModel.connectMarkovPorts(
							m_uiGraphModel.getPort(node.getName()),
							m_uiGraphModel.getPort(bayesianNetwork.getMarkovNode(node.getName())));								
				}
			}


		}

		// Update the target node and the graph model in the GUI
		updateNodeUi();

		// Now re-add the observers to the target node and the graph model
		m_graphModelListener.setEnabled(true);
		m_targetNodeObserver.setEnabled(true);

		// The target node has changed, so update the node lists.
		// Needs to be last.
		updateNodeListModels();

	}

	public BNSensorPluginManager getPluginManager() {
		// Asks the factory with a null argument; what null selects is decided by the factory.
		return BNSensorPluginFactory.getPluginManager(null);
	}
	/**
	 * Expects a vertex labelled oldNodeName, and a graph node already named newName, because
	 * updateVertexAttributes dereferences both lookups. The edit reaches handleChanged, which
	 * syncs the renamed node's position.
	 */
	public synchronized void nodeEdited(String oldNodeName, String newName) {

		DefaultGraphCell cell = getCell(oldNodeName);
		cell.setUserObject(newName);
		Map m = new HashMap();
		updateVertexAttributes(cell.getAttributes(), newName);
		m.put(cell, cell.getAttributes());
		m_uiGraphModel.edit(m, null, null, null);
		// The target follows the rename only when the name really changed and the renamed node was
		// the target.
		if (!oldNodeName.equals(newName)
				&& oldNodeName.equals(m_targetNode.getName())){
			m_targetNode.setName(newName);
		}
	}

	/**
	 * Fill color is chosen in priority order: network node, observed, explanatory, listed in the
	 * sorted list, otherwise not needed. The border shows test state, and "T", "TEST_TAG" and
	 * "ACTION_TAG" drive the vertex labels.
	 */
	private void updateVertexAttributes(Map attributes, String nodeName) {
		Node node = m_graph.getNode(nodeName);
		ContentsChanceNode chn = (ContentsChanceNode) node.getContents();

		GraphConstants.setAutoSize(attributes, true);
		if(getBayesianNetwork().isBNNode(nodeName)){
			GraphConstants.setBackground(attributes,
					BayesianNetworkGraphModel.BIF_NODE);
		} else if(getBayesianNetwork().isNodeObserved(nodeName)){
			// observed variable
			GraphConstants.setBackground(attributes,
					BayesianNetworkGraphModel.OBSERVED_COLOR);
		}
		else {
			// index returns a negative value for nodes absent from the sorted list, which selects
			// the not-needed color.
			int index = m_sortedNodesListModel.index(node);
			if (chn.isExplanatory()) {
				GraphConstants.setBackground(attributes,
						BayesianNetworkGraphModel.EXPLANATORY_COLOR);
			} else if(index >= 0){
				GraphConstants.setBackground(attributes,
						BayesianNetworkGraphModel.OBSERVATION_NEEDED);
			} else {
				GraphConstants.setBackground(attributes,
						BayesianNetworkGraphModel.OBSERVATION_NOTNEEDED);
			}
		}
		
		if (getBayesianNetwork().hasTests(nodeName)) {
			int size = getBayesianNetwork().getStates(nodeName).length;
			// only for Categories size = 2 :-)
			if (size == 2) {
				GraphConstants.setLineWidth(attributes, 2);
				double res = getBayesianNetwork().getCumulativeOKValue(nodeName);
				GraphConstants.setLineWidth(attributes, 2);
				// The threshold is inclusive: a cumulative OK value of 0.5 or 0.7 draws green,
				// 0.49 draws red.
				if(res >= 0.5)
					GraphConstants.setLineColor(attributes, new Color(0,130,0));
				else
					GraphConstants.setLineColor(attributes, Color.RED);			
			}			
		} else {
			GraphConstants.setLineWidth(attributes, 1);
			GraphConstants.setLineColor(attributes, Color.BLACK);
		}
		// The target is labelled "T"; other unobserved nodes show their sorted position, so the
		// first listed node shows "0", the third "2".
		if (node.getName().equals(m_targetNode.getName())) {
			attributes.put("T","T");
		} else if (!node.isObserved()){
			int index = m_sortedNodesListModel.index(node);
			if (index >= 0){
				attributes.put("T","" + index);
			} else {
				attributes.remove("T");
			}
		} else {
			attributes.remove("T");
		}
		if (getBayesianNetwork().hasTests(node.getName())){
			// The tag holds the sensor name found under the "sensor" key; actions below use the
			// "action" key.
			attributes.put("TEST_TAG", BayesPropertiesUtil.getSensorName(getBayesianNetwork(), node.getName(),"sensor"));
		} else {
			attributes.remove("TEST_TAG");
		}
		if (getBayesianNetwork().hasRepairActions(node.getName())){
			attributes.put("ACTION_TAG", BayesPropertiesUtil.getSensorName(getBayesianNetwork(), node.getName(),"action"));
		} else {
			attributes.remove("ACTION_TAG");
		}
}

	/**
	 * Linear scan over the root cells comparing user objects with equals; returns null when no
	 * vertex carries the name.
	 */
	private DefaultGraphCell getCell(String userObject) {
		// TODO: could be much more efficient...
		for (int i = 0; i < m_uiGraphModel.getRootCount(); i++) {
			DefaultGraphCell cell = (DefaultGraphCell) m_uiGraphModel
					.getRootAt(i);
			if (cell.getUserObject() != null
					&& cell.getUserObject().equals(userObject)) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Mirrors newly inserted UI cells into m_graph: ports are skipped, edges become directed graph
	 * edges and vertices become new chance nodes. An inserted edge needs both end vertices already
	 * present in m_graph, because the looked-up nodes are dereferenced.
	 */
	private synchronized void handleInserts(Object[] inserts) {
		if (inserts != null) {
			for (int i = 0; i < inserts.length; ++i) {
				DefaultGraphCell cell = (DefaultGraphCell) inserts[i];
				if (!(cell instanceof Port)) {
					if (cell instanceof org.jgraph.graph.Edge) {
						org.jgraph.graph.Edge edge = (org.jgraph.graph.Edge) cell;
						// An edge's source and target are ports; the port's parent is the vertex
						// holding the node name.
						DefaultGraphCell sourceVertex = (DefaultGraphCell) ((DefaultGraphCell) edge
								.getSource()).getParent();
						DefaultGraphCell targetVertex = (DefaultGraphCell) ((DefaultGraphCell) edge
								.getTarget()).getParent();
						Node sourceNode = m_graph.getNode(sourceVertex
								.getUserObject().toString());
						Node targetNode = m_graph.getNode(targetVertex
								.getUserObject().toString());
						m_log.debug("handleInserts(): adding edge between "
								+ sourceNode.getName() + " and "
								+ targetNode.getName());
						Node.connectDirected(sourceNode, targetNode);
					} else {
						// Node
						String nodeName = cell.getUserObject().toString();
						// Bounds are doubles; the cast drops the fraction, so x 120.7 is stored as
						// 120.
						int x = (int) GraphConstants.getBounds(
								cell.getAttributes()).getX();
						int y = (int) GraphConstants.getBounds(
								cell.getAttributes()).getY();

						Node node = new Node();
						ContentsChanceNode contents = ContentsChanceNode
								.newDefaultContents(nodeName);
						// New nodes always start with the two states OK and NOK, which the
						// two-state border coloring in updateVertexAttributes relies on.
						contents.setCategories(new String[] { "OK", "NOK" });
						node.setContents(contents);
						node.setPosition(new Point(x, y));
						m_log.debug("handleInserts(): adding node " + nodeName);
						m_graph.add(node);
					}
				}
			}
		}
	}

	/**
	 * Mirrors removed UI cells into m_graph. A removed vertex loses all its incident graph edges
	 * before the node itself is deleted; edges whose previous connection records no port are
	 * collected and removed from the UI model afterwards.
	 */
	private synchronized void handleRemoved(Object[] removed,
			ConnectionSet previousConnectionSet) {
		if (removed != null) {
			m_log.debug("handleRemoved()");
			// A set, so an edge listed in several connections is removed only once.
			Set edgesToRemove = new HashSet();

			for (int i = 0; i < removed.length; ++i) {
				DefaultGraphCell cell = (DefaultGraphCell) removed[i];
				if (cell instanceof Port) {
					m_log.debug("handleRemoved(): removing port");
					// Remove all attached edges
					Iterator it = previousConnectionSet
							.getConnections()
							.iterator();

					while (it.hasNext()) {
						ConnectionSet.Connection connection = (ConnectionSet.Connection) it
								.next();
						if (connection.getPort() == null) {
							edgesToRemove.add(connection.getEdge());
						}
					}

				} else if (cell instanceof org.jgraph.graph.Edge) {
					org.jgraph.graph.Edge edge = (org.jgraph.graph.Edge) cell;
					// Each edge is tried with both the causal and the Markov endpoint keys;
					// removeEdge returns early for a key pair the edge lacks.
					removeEdge(edge,"SOURCE","TARGET");
					removeEdge(edge,"SOURCE_MARKOV","TARGET_MARKOV");
				} else {
					// Node
					String nodeName = cell.getUserObject().toString();
					m_log.debug("handleRemoved(): removing node " + nodeName);

					Node node = m_graph.getNode(nodeName);
					// Remove all edges attached to the node.
					for (Enumeration enumeration = node.getChildren(); enumeration != null
							&& enumeration.hasMoreElements();) {
						Edge e = (Edge) enumeration.nextElement();
						m_log.debug("handleRemoved(): removing dependent edge to "
								+ e.getNodeIn().getName());
						m_graph.delete(e);
					}
					for (Enumeration enumeration = node.getParents(); enumeration != null
							&& enumeration.hasMoreElements();) {
						Edge e = (Edge) enumeration.nextElement();
						m_log.debug("handleRemoved(): removing dependent edge from "
								+ e.getNodeOut().getName());
						m_graph.delete(e);
					}

					// Now delete the node itself
					m_graph.delete(node);
					if (nodeName.equals(m_targetNode.getName())) {
						// The target name is cleared when its node is removed.
						m_targetNode.setName(null);
					}
				}
			}
			if (edgesToRemove.size() > 0) {
				m_log.debug("handleRemoved(): removing dependent edges");
				m_uiGraphModel.remove(edgesToRemove
						.toArray());
			}
		}
		
	}

	/**
	 * Deletes the graph edge between the two endpoint cells, first from the source's child list
	 * and then from the target's parent list, each stopping at its first match. For cells A and B,
	 * it deletes the A-to-B edge found among A's children, then looks among B's parents for one
	 * from A.
	 */
	private void removeEdge(org.jgraph.graph.Edge edge, String sourceKey, String targetKey) {

			DefaultGraphCell sourceCell = (DefaultGraphCell) edge
					.getAttributes().get(sourceKey);
			DefaultGraphCell targetCell = (DefaultGraphCell) edge
					.getAttributes().get(targetKey);
			if (sourceCell == null || targetCell == null) {
				return;
			}
			m_log.debug("handleRemoved(): edge removed between "
					+ sourceCell.getUserObject() + " and "
					+ targetCell.getUserObject());

			Node node = m_graph.getNode(sourceCell.getUserObject()
					.toString());
			// An endpoint with no graph node is skipped rather than failing.
			if (node != null) {
				for (Enumeration enumeration = node.getChildren(); enumeration != null
						&& enumeration.hasMoreElements();) {
					Edge e = (Edge) enumeration.nextElement();
					if (e.getNodeIn().getName()
							.equals(targetCell.getUserObject().toString())) {
						m_graph.delete(e);
						m_log.debug("handleRemoved(): removing edge from graph (child)");
						break;
					}
				}
			}
			node = m_graph.getNode(targetCell.getUserObject().toString());
			if (node != null) {
				for (Enumeration enumeration = node.getParents(); enumeration != null
						&& enumeration.hasMoreElements();) {
					Edge e = (Edge) enumeration.nextElement();
					if (e.getNodeOut()
							.getName()
							.equals(sourceCell.getUserObject().toString())) {
						m_graph.delete(e);
						m_log.debug("handleRemoved(): removing edge from graph (parent)");
						break;
					}
				}
			}
	}

	

	/**
	 * Only vertices are handled: their current bounds become the node position, so layout moves
	 * persist into saved files. Vertices without a graph node are ignored.
	 */
	private synchronized void handleChanged(Object[] changed) {
		if (changed != null) {
			for (int i = 0; i < changed.length; ++i) {
				DefaultGraphCell cell = (DefaultGraphCell) changed[i];
				if (!(cell instanceof Port) && !(cell instanceof org.jgraph.graph.Edge)) {
					// Node
					String nodeName = cell.getUserObject().toString();
					int x = (int) GraphConstants.getBounds(cell.getAttributes())
							.getX();
					int y = (int) GraphConstants.getBounds(cell.getAttributes())
							.getY();

					Node node = m_graph.getNode(nodeName);
					if (node != null) {
						node.setPosition(new Point(x, y));
						node.setName(nodeName);
					}
				}
			}
		}
	}

	public File getCurrentFile() {
		return m_selectedFile;
	}

	/**
	 * Writes m_graph as JSON. The current file changes only after the write succeeds; IO failures
	 * from writing or closing are rethrown as RuntimeException.
	 */
	public synchronized void saveAs(File selectedFile) {
		WriteJSON writeJSON = new WriteJSON();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(selectedFile); 
			writeJSON.write(fileWriter, m_graph);
			m_selectedFile = selectedFile;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}				
			}
		}
	}
	
	/**
	 * Save using the current file.
	 */
	public synchronized void save() {
			
		// Writes to the file last set by saveAs or open(String, File).
		saveAs(m_selectedFile);
	}

	/**
	 * Open a network file, using the given extension to select the format.
	 * 
	 * @throws FileNotFoundException
	 * @throws ParseException
	 */
public synchronized void open(String extension, File selectedFile)
		throws FileNotFoundException,
		ParseException {
	// A null or missing file raises IllegalArgumentException before anything changes.
	if (selectedFile != null && selectedFile.exists()) {
		Reader reader = new FileReader(selectedFile);

		try {
			// Set before parsing, so the current file changes even when parsing then throws
			// ParseException.
			this.m_selectedFile = selectedFile;
			statusPanel.setStatusLabel("Open file "+selectedFile.getName());
			if (extension == null) {
				open(reader);
			} else {
				open(extension, reader);
			}
		} finally {
			try {
				// A failure while closing is only logged, so a parsed network is not lost because
				// of it.
				reader.close();
			} catch (IOException e) {
				m_log.error("open(" + selectedFile + ")" + e.getLocalizedMessage());
			}
		}
	} else {
		throw new IllegalArgumentException("invalid file argument");
	}
}
	public synchronized void open(File selectedFile) throws FileNotFoundException, ParseException {
		open(null, selectedFile);

	}

	public synchronized void open(URL url) throws ParseException {
		
		String methodWithParams = "open(" + url + ")";
		m_log.debug(methodWithParams);
		BufferedReader bufferedReader = null;
		Reader reader = null;
		try {
			// Read failures become ParseException with the URL as prefix; the current file is left
			// unchanged.
			reader = new InputStreamReader(url.openStream());
			bufferedReader = new BufferedReader(reader);
			open(bufferedReader);
		} catch (IOException e1) {
			m_log.error(methodWithParams + e1.getLocalizedMessage());
			throw new ParseException(url + ": " + e1.getLocalizedMessage());
		} finally {
			try {
				if (bufferedReader != null) {
					// Closing the buffered reader also closes the wrapped InputStreamReader.
					bufferedReader.close();
				}
			} catch (IOException e) {
				m_log.error(methodWithParams + e.getLocalizedMessage());
			}
		}
	}
	/**
	 * Open a network in the default format.
	 * 
	 * @throws ParseException
	 */
	public synchronized void open(Reader reader) throws ParseException {
		
		// open(String, Reader) also leaves remote mode, so remote listeners are notified twice on
		// this path.
		setRemoteNetwork(false);
		open(null, reader);
	}
	/**
	 * Open a network, using the given extension to select the format.
	 * 
	 * @throws ParseException
	 */
	public synchronized void open(String extension, Reader reader) throws ParseException {
		
		setRemoteNetwork(false);
		// Cleared while the target observer is still enabled, so it may refresh the lists against
		// the old network.
		m_targetNode.setName(null);
		m_graphModelListener.setEnabled(false);
		m_targetNodeObserver.setEnabled(false);
		if (extension == null) {
			// A null extension uses the default loader; otherwise the extension selects the
			// format.
			m_graph = Graph.load(reader);
		} else {
			m_graph = Graph.load(extension, reader);
		}

		// Clear the old graph
		while (m_uiGraphModel.getRootCount() > 0) {
			m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
		}

		// Add the new graph. First the nodes.
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			m_uiGraphModel.insert(node.getPosition(), node.getName());
		}

		// Now the edges.
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			for (Enumeration e = node.getChildren(); e != null
					&& e.hasMoreElements();) {
				Edge edge = (Edge) e.nextElement();
				Node target = edge.getNodeIn();
				m_uiGraphModel.connect(
						m_uiGraphModel.getPort(node.getName()),
						m_uiGraphModel.getPort(target.getName()));
			}
			ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
			// Files carry the Markov partner as the "markov_node" variable property, drawn once per
			// node, children or not. If the property is absent, only the causal edges are drawn.
			String markovNode = BayesPropertiesUtil.getStringValue(chn.getVariableProperties(),"markov_node");
			// Port lookups are by name, so the partner must be a node of the loaded graph.
			if(markovNode != null) {
				m_uiGraphModel.connectMarkovPorts(
						m_uiGraphModel.getPort(node.getName()),
						m_uiGraphModel.getPort(markovNode));						
			}
		}

		// Create a bayesian network when loading the graph
		m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));

		// Update the target node and the graph model in the GUI
		updateNodeUi();

		// Now re-add the observers to the target node and the graph model
		m_graphModelListener.setEnabled(true);
		m_targetNodeObserver.setEnabled(true);

		// No direct list refresh happens on this path; this reset, made after the observer is
		// enabled again, is the last step.
		m_targetNode.setName(null);
	}

	/**
	 * Reset graph and selected file to nothing/null.
	 */
	public synchronized void clear() {
		// The graph listener stays enabled here, so each root removal is reported to handleRemoved
		// as well.
		m_selectedFile = null;
		setRemoteNetwork(false);
		// Clear the old graph
		while (m_uiGraphModel.getRootCount() > 0) {
			m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
		}

	}

	public TargetNode getTargetNode() {
		return m_targetNode;
	}

	public BayesianNetwork getBayesianNetwork() {
		// The returned network is replaced on each rebuild, so callers should fetch it again
		// rather than keep it.
		return m_bayesianNetwork.getNetwork();
	}

	public synchronized void observationChanged(String node) {
		m_log.debug("observationChanged " + node );
		// Passes a null state, which the test listeners receive as the observer state.
		observationChanged(node, null);

	}

	public synchronized void observationChanged(String node, final String state) {
		m_log.debug("observationChanged " + node + ", " + state);
		// Lists are updated before the UI because updateVertexAttributes reads sorted-list
		// indices.
		m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
		updateNodeListModels();
		updateNodeUi();

			for (TestScenarioListener testScenarioListener : testScenarioListeners) {
				// Each listener receives a result that always reports success and carries only the
				// state; name, raw data and state list are null.
				testScenarioListener.processTestResult(node, new TestResult() {

					@Override
					public boolean isSuccess() {
						return true;
					}

					@Override
					public String getName() {
						return null;
					}

					@Override
					public String getObserverState() {
						return state;
					}

					@Override
					public List<Map<String, Number>> getObserverStates() {
						return null;
					}

					@Override
					public String getRawData() {
						return null;
					}
				});
			}

	}

	public synchronized void clearObservations() {
		m_log.debug("clearObservations");
		// Every node in m_graph is marked unobserved before the network is rebuilt from it.
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
			chn.setUnobserved();

		}
		m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
		updateNodeListModels();
		updateNodeUi();
		statusPanel.setStatusLabel("Clear all observations");

	}

	/**
	 * Attributes are computed on the calling thread and the edit is posted to the Swing thread.
	 * Nodes without a vertex are skipped.
	 */
	private void updateNodeUi() {
		Map m = new HashMap();

		// Update the nodes
		for (Iterator it = m_graph.getNodes().iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			DefaultGraphCell cell = getCell(node.getName());
			if (cell != null) {
				updateVertexAttributes(cell.getAttributes(), node.getName());
				m.put(cell, cell.getAttributes());
		}
		}
		// The edit may run after the caller has re-enabled the graph listener; it reports only
		// changed cells, so it takes the position-sync path in handleChanged.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_uiGraphModel.edit(m, null, null, null);

			}
		});


	}

	public ObservableBayesianNetwork getObservableBayesianNetwork() {
		return m_bayesianNetwork;
	}

	/**
	 * Logs the node's child and parent edges and the variables of its probability for debugging;
	 * null is ignored.
	 */
	public static void dumpNode(Node node) {
		if(node==null) return;
		m_log.debug("NODE:" + node.getName());
		m_log.debug("  CHILDREN:");
		for (Enumeration children = node.getChildren(); children != null && children.hasMoreElements();) {
			Edge e = (Edge) children.nextElement();
			m_log.debug("( in: " + e.getNodeIn().getName() + ", out: "
					+ e.getNodeOut().getName() + ") ");
		}
		m_log.debug("  PARENTS:");
		for (Enumeration parents = node.getParents(); parents != null
				&& parents.hasMoreElements();) {
			Edge e = (Edge) parents.nextElement();
			m_log.debug("(in: " + e.getNodeIn().getName() + ", out: "
					+ e.getNodeOut().getName() + ") ");
		}
		if (node.getContents() instanceof ContentsChanceNode) {
			ContentsChanceNode contents = ((ContentsChanceNode) node
					.getContents());
			CategoricalProbability catProb = contents
					.getVariable().getProbability();
			CategoricalVariable[] variables = catProb
					.getVariables();
			for (int i = 0; i < catProb.numberVariables(); i++) {
				m_log.debug(variables[i].getName() + " ");
			}
		}
	}
	
	public void open(RemoteScenarioStatus selectedRemoteScenarioStatus) throws Exception {
		open(selectedRemoteScenarioStatus, true);
	}
	
	/**
	 * Downloads the network on every call but installs it only when firstTimeOpen is true; polling
	 * rounds pass false and keep the current graph.
	 */
	public void open(RemoteScenarioStatus selectedRemoteScenarioStatus, boolean firstTimeOpen) throws Exception {
		m_log.debug("update with the remote scenario" + selectedRemoteScenarioStatus.getId());
		// Also notifies remote listeners, once per call, including every polling round.
		setRemoteNetwork(true);
		BayesianNetwork bayesianNetwork = bnHttpClient.getBNFile(selectedRemoteScenarioStatus.getId());
		if(firstTimeOpen) {
			setBayesianNetwork(bayesianNetwork, selectedRemoteScenarioStatus.getCondition(), selectedRemoteScenarioStatus.getTargetNode());
		} 
		// Fetches the node states for this scenario into the status object before the goal and
		// refresh rate are read from it.
		bnHttpClient.updateScenarioWithNodeStates(selectedRemoteScenarioStatus);
		
		m_targetNode.setScenarioGoal(selectedRemoteScenarioStatus.getScenarioGoal());
		remoteRefreshRate = selectedRemoteScenarioStatus.getRefreshRate();
				this.selectedRemoteScenarioStatus = selectedRemoteScenarioStatus;
	}


	
	public boolean isRemoteNetwork() {
		return remoteNetwork;
	}
	/**
	 * Polls the selected remote scenario on one background thread, about every 5 seconds. Each
	 * round reloads the states without rebuilding the graph (firstTimeOpen false), notifies the
	 * remote listeners, and applies each injected node state. Setting each state on the network
	 * and the GUI update are posted to the Swing thread.
	 */
	public void startPollingRemoteServer() {
		statusPanel.setStatusLabel("Start polling remote server");
		// Each call creates a new single-thread executor; shutdown stops only the last one stored
		// here.
		remoteService = Executors.newSingleThreadExecutor();
		remoteService.execute(new Runnable() {
			
			@Override
			public void run() {
				// The loop ends only when the sleep is interrupted; an exception during a round is
				// logged and the next round follows.
				while (true) {
						
					try {
							// Relies on selectedRemoteScenarioStatus having been set by an earlier
							// remote open.
							open(selectedRemoteScenarioStatus, false);
							for(RemoteScenarioListener remoteScenarioListener: remoteScenarioListeners) {
								remoteScenarioListener.updateRemoteScenario(selectedRemoteScenarioStatus.getScenarioGoal().getScenarioType(), selectedRemoteScenarioStatus.getScenarioStatus(), true);
							}
							final ArrayList<Pair<String, String>> nodes = selectedRemoteScenarioStatus.getNodesInGivenState();
							if(nodes != null) {									
								for(final Pair<String, String> node: nodes) {
									m_log.debug("find the node " + node.fst +"[" +node.snd+"]");				
									// Each state is applied on the Swing thread;
									// observationChanged then rebuilds the network so the new
									// observation is reflected in lists and colors.
									SwingUtilities.invokeLater(new Runnable() {
										
										@Override
										public void run() {
											getBayesianNetwork().setObservation(node.fst, node.snd);
											observationChanged(node.fst, node.snd);
										}
									});
								}
							} else {
								m_log.debug("no nodes in the remote scenario found that would inject the state");
							}
					} catch (Exception e) {
						m_log.error("error during the polling "+ e.getLocalizedMessage());
						e.printStackTrace();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						m_log.error("error during the polling "+ e.getLocalizedMessage());
						e.printStackTrace();
						break;
					}
				}
			}
		});		
	}
	public void shutdown() throws Exception {
		m_log.info("shutdown");
		statusPanel.setStatusLabel("Shutdown scenario...");
		// For a local scenario, only a started one of a type other than TROUBLESHOOTING has
		// something to shut down.
		if(!remoteNetwork) {
			// A missing config also means there is nothing to shut down locally.
			if(getScenarioConfig() != null && !getScenarioConfig().getScenarioType().equals(ScenarioType.TROUBLESHOOTING)) { 
				m_log.info("shutdown scenario"+getScenarioConfig().getID());
				getScenarioConfig().shutdownAndAwaitTermination();
			}
		} else {
			statusPanel.setStatusLabel("Shutdown remote scenario...");
			// The poller is interrupted and listeners are told STOPPED before waiting, in slices
			// of remoteRefreshRate seconds, until the thread ends.
			if(selectedRemoteScenarioStatus != null && remoteService != null){
				m_log.info("remote shutdown scenario"+ selectedRemoteScenarioStatus.getId());
				remoteService.shutdownNow();
				for(RemoteScenarioListener remoteScenarioListener: remoteScenarioListeners) {
					remoteScenarioListener.updateRemoteScenario(
							selectedRemoteScenarioStatus.getScenarioGoal().getScenarioType(),
							ScenarioStatus.STOPPED, false);
				}
				while(!remoteService.awaitTermination(remoteRefreshRate, TimeUnit.SECONDS)){}
					
			}else {
				m_log.warn("remote scenario not known by the system");
			}
		}
		// Leaves remote mode in every branch.
		setRemoteNetwork(false);
		statusPanel.setStatusLabel("Shutdown finished");
	}
	/**
	 * Start a new scenario. Needs to be in context of a concrete scenario type.
	 */
	public void startScenario() {
		m_log.debug("starting new scenario");
		// The config is rebuilt from the current target's goal and network each time, replacing
		// any earlier one.
		createScenarioFromSettings();
		TestSessionContext testSessionContext = new TestSessionContext(sessionIdCounter.incrementAndGet());
		// The scenario reads the network under the "BN_NETWORK" key.
		testSessionContext.setAttribute("BN_NETWORK",getBayesianNetwork());
		getScenarioConfig().execute(testSessionContext);
		statusPanel.setStatusLabel("New scenario started "+getScenarioConfig().getName());
		
	}
	
	/**
	 * Builds the config with an internal listener first and the registered listeners after it, so
	 * results reach the GUI before external listeners.
	 */
	public void createScenarioFromSettings() {
		ScenarioGoal scenarioGoal = getTargetNode().getScenarioGoal();
		final BayesianNetwork bayesianNetwork = getBayesianNetwork();
		scenarioConfig = new ScenarioConfig(bayesianNetwork, scenarioGoal);
		getScenarioConfig().addTestScenarioListener(new TestScenarioListener() {
			
			@Override
			public void processTestResult(final String node, final TestResult r) {
				// Uses the network captured when the config was created, not the one current when
				// a result arrives.
				if(bayesianNetwork.getAllNodes().contains(node)) {
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							// Records the tested node's state, then every other defined node is
							// refreshed with its most likely state, each call rebuilding the
							// network.
							observationChanged(node, r.getObserverState());
							for(final String otherNode: bayesianNetwork.getAllNodes())
								if(!node.equals(otherNode) && bayesianNetwork.isNodeDefined(otherNode))
									observationChanged(otherNode, bayesianNetwork.getMostLikelyState(otherNode));
						}
					});

				}
				
			}
		});
		for(TestScenarioListener testScenarioListener: testScenarioListeners) {
			getScenarioConfig().addTestScenarioListener(testScenarioListener);
		}
		for(ScenarioListener scenarioListener: scenarioListeners) {
			getScenarioConfig().addScenarioListener(scenarioListener);
		}
	}
	
	/**
	 * Returns false on any exception; on success the status panel shows the server address instead
	 * of the failure text.
	 */
	public boolean pingServer() {
		boolean connected = false;
		String message = "connection failed";
		try {
			connected = bnHttpClient.ping();
			if(connected) {
				message = bnHttpClient.httpServerAddress;
			}
		} catch (Exception e) {
			m_log.error("Connection failed "+e.getLocalizedMessage());
		}
		statusPanel.serverConnection(connected, message);
		return connected;
	}
	/**
	 * For every node, takes its most likely state and that state's probability and asks the
	 * registry for a matching repair action. For example node X at NOK with 0.8 queries (X, NOK,
	 * 0.8). Each action found runs at once with the shared context.
	 */
	public void checkForActions(TestSessionContext testSessionContext, String triggeredNode) {
		ActionRegistry actionRegistry = new ActionRegistry(getBayesianNetwork());
		String message = "checkForActions("+triggeredNode+")";
		m_log.debug(message);
		Collection<String> nodes = getBayesianNetwork().getAllNodes();
		for(String node: nodes) {
			Pair<String,Double> maxState = getBayesianNetwork().getMostLikelyStateAndProbability(node);
			RepairAction action = actionRegistry.getRepairAction(node,maxState.fst,maxState.snd);	
			if(action != null) {
				String actionMessage = "Action ("+action.getName()+") on " + node +" triggered by " + triggeredNode + "["+maxState+"]";
				m_log.info(actionMessage);				
				// set the action specific params
				testSessionContext.setAttribute("NODE_NAME",triggeredNode);
				testSessionContext.setAttribute("NODE_TRIGGERED_STATE",maxState);
				ActionResult res = action.action(testSessionContext);
					m_log.debug("Action["+action.getName()+"] success="+res.isSuccess());
				// Appends to the last status message, so several actions chain into one status
				// line.
				statusPanel.setStatusLabel(statusPanel.getLastMessage()+" >> "+actionMessage);				
			}
		}		
	}
	public void testNode(String nodeName, JPanel panel) {
		final String message = "executing the test for " + nodeName;
		m_log.debug(message);
		statusPanel.setStatusLabel(message);
		// Uses a fixed session id of 1 rather than the scenario counter.
		final TestSessionContext testSessionContext = new TestSessionContext(1l); //TODO change the testSessionContext
		testSessionContext.setAttribute("BN_NETWORK",getBayesianNetwork());
		testSessionContext.setAttribute("NODE_NAME",nodeName);
		// The test itself runs on the Swing thread; a failed plugin lookup prints the trace and
		// abandons the test.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				TestCommand testCommand;
				try {
					testCommand = BNSensorPluginFactory.getPluginManager().getTestForNode(getBayesianNetwork(),nodeName);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				TestResult result =	testCommand.execute(testSessionContext);
				if(result.isSuccess()) {
					final String state = result.getObserverState();
					final String message = "Test "+ testCommand.getName() + " for the node "+nodeName+" = " + state;
					m_log.debug(message);
					statusPanel.setStatusLabel(message);
					// A result without a state list records the single state; otherwise the whole
					// list is applied to the node.
					if(result.getObserverStates() == null)
						getBayesianNetwork().setObservation(nodeName, state);
					else
						getBayesianNetwork().setObservations(nodeName, result.getObserverStates());
					observationChanged(nodeName, state);
					// Runs after observationChanged so actions see the rebuilt network's most
					// likely states.
					checkForActions(testSessionContext, nodeName);
						String headerString = "error";
						// The single state is preferred for the dialog header; "error" remains
						// only when both are null.
						if(result.getObserverState() != null)
							headerString = "State: "+result.getObserverState();
						else if(result.getObserverStates() != null)
							headerString = "States: "+ Arrays.asList(result.getObserverStates()).toString();
						String htmlMsg = "<html>"
					             + "<body>" 
					             + " <h2 style='width: 400px; text-align:center;'>"+headerString+"</h2>"
					             + "<p style='width: 400px;'>"+"Raw data: "+result.getRawData()+"</p>"
					             + "</body>"
					             + "</html>";

						JOptionPane.showMessageDialog(null, htmlMsg);						
				}
				else {
					m_log.warn("test "+ testCommand.getName() + " failed");
					statusPanel.setStatusLabel("test "+ testCommand.getName() + " failed");
				}
			}
		});		
	}
	/**
	 * Looks up an action for every state of the node by node and state alone, so several actions
	 * may run; each gets its own context and its result is not checked.
	 */
	public void executeAction(String triggeredNode) {
		ActionRegistry actionRegistry = new ActionRegistry(getBayesianNetwork());
		String message = "executeAction("+triggeredNode+")";
		m_log.debug(message);
		String[] states = getBayesianNetwork().getStates(triggeredNode);
		for(String state: states) {
			RepairAction action = actionRegistry.getRepairAction(triggeredNode,state);	
			if(action != null) {
				message = "Found action "+action.getName()+" for the node "+triggeredNode+"["+state+"]";
				statusPanel.setStatusLabel(message);
				m_log.debug(message);
				// set the action specific params
				final TestSessionContext testSessionContext = new TestSessionContext(1l); //TODO change the session context
				testSessionContext.setAttribute("NODE_NAME",triggeredNode);
				testSessionContext.setAttribute("NODE_TRIGGERED_STATE",state);
				action.action(testSessionContext);
			}
		}
	}

	private class MyGraphModelListener implements GraphModelListener {

		private boolean m_enabled = true;

		public boolean isEnabled() {
			return m_enabled;
		}

		public void setEnabled(boolean enabled) {
			m_enabled = enabled;
		}

		/**
		 * Inserts are mirrored first, then position changes, then removals, so a removal in the
		 * same event sees nodes already added.
		 */
		public void graphChanged(GraphModelEvent event) {
			if (!isEnabled()) {
				return;
			}

			Object[] inserts = event.getChange().getInserted();
			handleInserts(inserts);

			Object[] changed = event.getChange().getChanged();
			handleChanged(changed);

			Object[] removed = event.getChange().getRemoved();
			handleRemoved(removed, event.getChange().getPreviousConnectionSet());


			// Without inserts or removals only the sorted list is refreshed
			if (inserts == null && removed == null) {
				m_sortedNodesListModel.update();
			} else {
				// Create a bayesian network from the graph and update the node
				// lists
				m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
				updateNodeListModels();
			}
		}
	}

	private void updateNodeListModels() {
		// The sorted list receives the target before the network, then every model is updated
		// against the current network.
		m_sortedNodesListModel.setTargetNode(m_targetNode);
		m_sortedNodesListModel.setBayesianNetwork(getBayesianNetwork());
		m_sortedNodesListModel.update();
		m_nodesWithTestListModel.setBayesianNetwork(getBayesianNetwork());
		m_nodesWithTestListModel.update();
		m_nodesWithActionListModel.setBayesianNetwork(getBayesianNetwork());
		m_nodesWithActionListModel.update();
		m_explanatoryListModel.setBayesianNetwork(getBayesianNetwork());
		m_explanatoryListModel.update();

	}

	private class MyTargetNodeObserver implements Observer {
		private boolean m_enabled = true;

		public boolean isEnabled() {
			return m_enabled;
		}

		public void setEnabled(boolean enabled) {
			m_enabled = enabled;
		}

		@Override
		public void update(Observable o, Object arg) {
			// Lists are refreshed before the vertices because the vertex colors and "T" labels
			// read sorted-list indices.
			if (isEnabled()) {
				updateNodeListModels();
				updateNodeUi();
			}
		}
	}

	public void addRemoteScenarioListener(RemoteScenarioListener remoteScenarioListener) {
		remoteScenarioListeners.add(remoteScenarioListener);
	}


}
