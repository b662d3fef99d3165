/*
 * Collects a stop state, an operator and a threshold for a chance node and turns them into a
 * Condition when OK is pressed. The state choices are the node's variable categories in order, and
 * the operator's list index is passed on unchanged, so 0 stands for ">=" and 1 for "<=". A
 * threshold that does not parse shows the error and keeps the dialog open.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Lets the user choose the target condition of a node: stop state, operator and threshold.
 */
public class EditConditionDialog extends CustomDialog {

	private final JComboBox m_state;
	private final JComboBox m_operator = new JComboBox(new String[] { ">=", "<=" });
	private final JTextField m_threshold = new JTextField("0.9");
	private Condition m_condition;

	public EditConditionDialog(JFrame parent, Node node) {
		super(parent, "Target node " + node.getName());
		m_state = new JComboBox(((ContentsChanceNode) node.getContents()).getVariable().getCategories());
		getBody().setLayout(new GridLayout(0, 2, 3, 3));
		getBody().add(new JLabel("Stop state"));
		getBody().add(m_state);
		getBody().add(new JLabel("Operator"));
		getBody().add(m_operator);
		getBody().add(new JLabel("Threshold"));
		getBody().add(m_threshold);
		pack();
	}

	protected void buttonOkPressed(ActionEvent event) {
		try {
			// Only text that Double.parseDouble accepts gets past here; e.g. " 0.85 " becomes 0.85
			// after trimming, while "0,85" throws and reaches the message below.
			m_condition = new Condition(Double.parseDouble(m_threshold.getText().trim()), m_operator.getSelectedIndex(),
					(String) m_state.getSelectedItem());
			dispose();
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, ex);
		}
	}

	/** The chosen condition, null when cancelled. */
	public Condition getCondition() {
		// m_condition is only set by an OK whose threshold parsed, and isCancelled covers Cancel
		// and closing the window, so null means no new condition.
		return isCancelled() ? null : m_condition;
	}
}
