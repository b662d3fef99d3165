package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javabayes.jb.graph.Node;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * Base of the node list models: holds node names, shows them as the network's graph nodes.
 */
public abstract class NodesListModel extends AbstractListModel {

	/** Names of the listed nodes, in list order. */
	protected List<String> m_allNodes = new ArrayList<String>();
	protected BayesianNetwork m_bayesianNetwork;

	public BayesianNetwork getBayesianNetwork() {
		return m_bayesianNetwork;
	}

	public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
		m_bayesianNetwork = bayesianNetwork;
	}

	/** Rebuilds the list from the network. */
	public abstract void update();

	/**
	 * Replaces the list by these nodes and notifies the listeners, on the event dispatch thread
	 * (inline when already on it, since invokeAndWait from the EDT throws an Error).
	 */
	protected void update(final Collection<String> nodes) {
		// The list is replaced and listeners notified in one step on the EDT, so no partial list
		// is seen.
		Runnable updateModelRunnable = new Runnable() {
			public void run() {
				m_allNodes.clear();
				m_allNodes.addAll(nodes);
				fireChange();
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread())
				updateModelRunnable.run();
			else
				SwingUtilities.invokeAndWait(updateModelRunnable);
		} catch (InterruptedException e) {
			// Failures are only printed, and the previous list may remain.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/** Tells the listeners that the contents and size changed. */
	public void fireChange() {
		// An empty list still fires, with the range 0 to 0.
		fireContentsChanged(this, 0, Math.max(0, m_allNodes.size() - 1));
	}

	/** The node's position in the list, -1 if absent. */
	public int index(Node node) {
		return m_allNodes.indexOf(node.getName());
	}

	public int getSize() {
		return m_allNodes.size();
	}

	public Object getElementAt(int index) {
		// The graph node is looked up by name on every read, so the list follows renames through
		// update only.
		return m_bayesianNetwork.getGraph().getNode(m_allNodes.get(index));
	}
}
