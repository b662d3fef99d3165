/*
 * Lets the user try sensor or action plug-ins by hand. Selecting one in the list shows its
 * description and one empty row per required property; Run copies the table's values into the
 * plug-in, executes it with a new TestSessionContext and shows the outcome or the error message.
 * Each listed object is handled as a BNSensorPlugin when it is one and as a BNActionPlugin
 * otherwise, for naming, showing and running alike. updatePlugs replaces the list and clears the
 * details.
 */
package com.ai.bayes.editor;

import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.TestResult;
import com.ai.util.resource.TestSessionContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists the sensor or action plug-ins; the user fills the chosen one's required properties and
 * runs it, and the result is shown below.
 */
public class PluginsDialog extends JDialog {

	private static final Log m_log = LogFactory.getLog(PluginsDialog.class);

	final JList m_plugs = new JList();
	private final JTextArea m_description = new JTextArea(3, 30);
	/**
	 * Only the value column is editable, so the property names stay as the plug-in requires them.
	 */
	final DefaultTableModel m_properties = new DefaultTableModel(new Object[] { "Property", "Value" }, 0) {
		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}
	};
	final JButton m_run = new JButton("Run");
	final JLabel m_result = new JLabel(" ");

	public PluginsDialog(JFrame parent, String title, Collection<?> plugs) {
		super(parent, title);
		m_plugs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_plugs.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, name(value), index, isSelected, cellHasFocus);
			}
		});
		m_plugs.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				showPlug(m_plugs.getSelectedValue());
			}
		});
		m_description.setEditable(false);
		m_description.setLineWrap(true);
		m_run.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runPlug(m_plugs.getSelectedValue());
			}
		});
		JScrollPane list = new JScrollPane(m_plugs);
		list.setPreferredSize(new Dimension(150, 200));
		JPanel center = new JPanel(new BorderLayout());
		center.add(new JScrollPane(m_description), BorderLayout.NORTH);
		JTable propertiesTable = new JTable(m_properties);
		// Makes a cell still being edited commit when Run takes the focus, so runPlug reads what
		// was typed.
		propertiesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane table = new JScrollPane(propertiesTable);
		table.setPreferredSize(new Dimension(300, 120));
		center.add(table, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(m_run, BorderLayout.WEST);
		south.add(m_result, BorderLayout.CENTER);
		getContentPane().add(list, BorderLayout.WEST);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		updatePlugs(plugs);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Replaces the listed plug-ins. */
	public void updatePlugs(Collection<?> plugs) {
		m_plugs.setListData(plugs.toArray());
		// Clears the table, description and result and disables Run, so nothing refers to a
		// plug-in that is no longer listed.
		showPlug(null);
	}

	private static String name(Object plug) {
		// Anything that is not a BNSensorPlugin is cast to BNActionPlugin, so the list must hold
		// only these two kinds.
		return plug instanceof BNSensorPlugin ? ((BNSensorPlugin) plug).getName() : ((BNActionPlugin) plug).getName();
	}

	private void showPlug(Object plug) {
		m_properties.setRowCount(0);
		m_result.setText(" ");
		// Run is only enabled with a selection, so runPlug is called with a plug-in.
		m_run.setEnabled(plug != null);
		if (plug == null) {
			m_description.setText("");
			return;
		}
		String[] required;
		if (plug instanceof BNSensorPlugin) {
			m_description.setText(((BNSensorPlugin) plug).getDescription());
			required = ((BNSensorPlugin) plug).getRequiredProperties();
		} else {
			m_description.setText(((BNActionPlugin) plug).getDescription());
			required = ((BNActionPlugin) plug).getRequiredProperties();
		}
		// Rows start empty and are rebuilt on every selection, so values typed for one plug-in are
		// dropped when another is chosen.
		for (String property : required) {
			m_properties.addRow(new Object[] { property, "" });
		}
	}

	/** Sets the table's properties on the plug-in, runs it and shows the result. */
	private void runPlug(Object plug) {
		try {
			// Every row is passed on, including values left as the empty string.
			for (int i = 0; i < m_properties.getRowCount(); i++) {
				String key = (String) m_properties.getValueAt(i, 0);
				Object value = m_properties.getValueAt(i, 1);
				if (plug instanceof BNSensorPlugin) {
					((BNSensorPlugin) plug).setProperty(key, value);
				} else {
					((BNActionPlugin) plug).setProperty(key, value);
				}
			}
			// A new context is built for each run, so runs do not share one.
			TestSessionContext context = new TestSessionContext(1L);
			if (plug instanceof BNSensorPlugin) {
				TestResult result = ((BNSensorPlugin) plug).execute(context);
				m_result.setText("success " + result.isSuccess() + ", state " + result.getObserverState() + ", raw data " + result.getRawData());
			} else {
				ActionResult result = ((BNActionPlugin) plug).action(context);
				m_result.setText("success " + result.isSuccess() + ", state " + result.getObserverState());
			}
		} catch (Exception e) {
			// A failure in setting a property or in running is logged with the plug-in's name and
			// shown in the result label, and the dialog stays usable.
			m_log.error("running " + name(plug) + " failed: " + e);
			m_result.setText("Error: " + e.getMessage());
		}
	}
}
