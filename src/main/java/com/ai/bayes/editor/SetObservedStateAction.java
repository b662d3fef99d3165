package com.ai.bayes.editor;

import java.awt.event.ActionEvent;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.AbstractAction;

/**
 * Menu action (named by the state) that makes the state the node's observation.
 */
public class SetObservedStateAction extends AbstractAction {

	private final ModelController m_controller;
	private final Node m_node;
	private final String m_state;

	public SetObservedStateAction(ModelController controller, Node node, String state) {
		// The state also serves as the menu label.
		super(state);
		m_controller = controller;
		m_node = node;
		m_state = state;
	}

	/** True when the state is the node's current observation. */
	public boolean isObserved() {
		// False when the node has no observed category.
		return m_state.equals(((ContentsChanceNode) m_node.getContents()).getVariable().getObservedCategory());
	}

	public void actionPerformed(ActionEvent e) {
		// The network is updated before the controller is told, so the controller sees the new
		// observation.
		m_controller.getBayesianNetwork().setObservation(m_node.getName(), m_state);
		m_controller.observationChanged(m_node.getName(), m_state);
	}
}
