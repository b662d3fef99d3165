/*
 * Shows one label describing the target node's stop condition and rebuilds its text each time the
 * node notifies its observers. The rebuild is posted to the event dispatch thread, so the label is
 * only changed there, whatever thread sends the notification.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the target node's condition (stop state, operator, threshold) and follows its changes.
 */
public class ConditionPanel extends JPanel {

	private final TargetNode m_targetNode;
	private final JLabel m_label = new JLabel();

	public ConditionPanel(TargetNode targetNode) {
		super(new BorderLayout());
		m_targetNode = targetNode;
		add(m_label, BorderLayout.CENTER);
		m_targetNode.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateText();
					}
				});
			}
		});
		updateText();
	}

	private void updateText() {
		Condition condition = m_targetNode.getCondition();
		if (condition == null) {
			m_label.setText("No condition");
		} else {
			// Operator 0 is shown as ">=" and any other value as "<="; e.g. node "pump", stop
			// state "fault", operator 1 and threshold 0.2 read "Stop when P(pump = fault) <= 0.2".
			m_label.setText("Stop when P(" + m_targetNode.getName() + " = " + condition.getStopState() + ") "
					+ (condition.getOperator() == 0 ? ">=" : "<=") + " " + condition.getThreshold());
		}
	}
}
