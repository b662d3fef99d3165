package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.util.ArrayList;
import java.util.List;

import javabayes.jb.graph.Node;

import javax.swing.AbstractListModel;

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

	/** Tells the listeners that the contents and size changed. */
	public void fireChange() {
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
		return m_bayesianNetwork.getGraph().getNode(m_allNodes.get(index));
	}
}
