/*
 * Fetches the client's scenarios once, in the constructor, and lists them for single selection,
 * each shown as "[id] name". OK stores the selected scenario and closes; getSelectedScenario then
 * returns it. Any exception from fetching the scenarios is passed to the caller, who then gets no
 * dialog.
 */
package com.ai.bayes.editor;

import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the scenarios of the connected server and returns the one the user chooses.
 */
public class HttpServerDialog extends CustomDialog {

	final JList m_scenarios;
	private RemoteScenarioStatus m_selected;

	public HttpServerDialog(JFrame parent, BNHttpClient client) throws Exception {
		super(parent, "Scenarios on " + client.httpServerAddress);
		m_scenarios = new JList(client.getScenarios().toArray());
		m_scenarios.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_scenarios.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				RemoteScenarioStatus status = (RemoteScenarioStatus) value;
				// The list holds the RemoteScenarioStatus objects themselves and only the shown
				// text is formatted, so the selection can be returned as it is.
				return super.getListCellRendererComponent(list, "[" + status.getId() + "] " + status.getName(), index, isSelected, cellHasFocus);
			}
		});
		JScrollPane scroll = new JScrollPane(m_scenarios);
		scroll.setPreferredSize(new Dimension(300, 200));
		getBody().setLayout(new BorderLayout());
		getBody().add(scroll, BorderLayout.CENTER);
		pack();
	}

	protected void buttonOkPressed(ActionEvent event) {
		// getSelectedValue is null when nothing is selected, so OK without a choice closes the
		// dialog with a null result, as Cancel does.
		m_selected = (RemoteScenarioStatus) m_scenarios.getSelectedValue();
		dispose();
	}

	/** The chosen scenario, null when none was chosen. */
	public RemoteScenarioStatus getSelectedScenario() {
		return m_selected;
	}
}
