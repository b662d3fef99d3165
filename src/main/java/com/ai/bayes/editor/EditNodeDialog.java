/*
 * Edits one chance node in place: a form shows its name, states, explanatory flag, its property
 * entries (kept as "key = value" strings) and its probability table, with one row per state and
 * one column per parent configuration. On OK every field is parsed and checked before anything is
 * written back, so a failing field leaves the node as it was. The sensor and action plug-ins are
 * stored in the properties as JSON text of the form {"name":..,"properties":{..}}. Their tables
 * list the chosen plug-in's required properties plus any others the node already stores for it.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.plugins.BNSensorPluginManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Edits a node of the network in place: name, states, explanatory flag, probability table, cost,
 * comment, child network URL, Markov node, and the sensor and action plug-ins with their
 * properties. Changing the states resets the tables of the node and of its children to uniform.
 */
public class EditNodeDialog extends CustomDialog {

	private final Graph m_graph;
	private final Node m_node;
	private final ContentsChanceNode m_contents;
	private final BNSensorPluginManager m_pluginManager;

	final JTextField m_name;
	final JTextField m_states;
	final JCheckBox m_explanatory = new JCheckBox("Explanatory");
	/**
	 * Column 0 holds the state names and is read only; column j + 1 holds the probabilities of
	 * parent configuration j.
	 */
	final DefaultTableModel m_table;
	final JTextField m_cost;
	final JTextField m_comment;
	final JTextField m_childNetworkURL;
	/**
	 * The first item, the empty string, means no Markov node; the others are the names of the
	 * other nodes in the graph.
	 */
	final JComboBox m_markovNode = new JComboBox();
	final JComboBox m_sensor = new JComboBox();
	final DefaultTableModel m_sensorProperties = propertiesModel();
	final JComboBox m_action = new JComboBox();
	final DefaultTableModel m_actionProperties = propertiesModel();
	/**
	 * Only stored when an action plug-in is chosen; it becomes the "states" array of the action
	 * JSON.
	 */
	final JTextField m_actionStates;

	public EditNodeDialog(JFrame parent, Graph graph, Node node, BNSensorPluginManager pluginManager, BayesianNetworkGraphModel model) {
		super(parent, "Edit node " + node.getName());
		m_graph = graph;
		m_node = node;
		m_contents = (ContentsChanceNode) node.getContents();
		m_pluginManager = pluginManager;
		Vector properties = m_contents.getVariableProperties();
		CategoricalVariable variable = m_contents.getVariable();

		m_name = new JTextField(node.getName(), 20);
		// Joined with ", " so that splitting on commas with their surrounding spaces in
		// buttonOkPressed gives the same states back.
		m_states = new JTextField(String.join(", ", variable.getCategories()));
		m_explanatory.setSelected(m_contents.isExplanatory());
		m_cost = new JTextField(value(properties, "cost"));
		m_comment = new JTextField(value(properties, "comment"));
		m_childNetworkURL = new JTextField(value(properties, "childNetworkURL"));
		m_markovNode.addItem("");
		for (Node other : graph.getNodes()) {
			if (other != node) {
				m_markovNode.addItem(other.getName());
			}
		}
		// A stored name that is not among the items leaves the empty entry selected.
		m_markovNode.setSelectedItem(value(properties, "markov_node"));

		// probability table: one row per state, one column per configuration of the parents
		CategoricalVariable[] variables = m_contents.getProbability().getVariables();
		// The flat value array holds states times parent configurations; e.g. 2 states with one
		// 3-state parent give 6 values and 3 columns.
		int columns = m_contents.getProbability().getValues().length / variable.numberValues();
		Object[] header = new Object[columns + 1];
		header[0] = "State";
		for (int j = 0; j < columns; j++) {
			StringBuilder label = new StringBuilder();
			// The node's own variable is at index 0 and is skipped; the last parent varies
			// fastest. E.g. parents A (a0, a1) and B (b0, b1, b2), column 4: 4 % 3 = 1 gives B=b1,
			// rest 1; 1 % 2 = 1 gives A=a1, so the label is "A=a1, B=b1".
			for (int k = variables.length - 1, rest = j; k > 0; k--) {
				label.insert(0, (k > 1 ? ", " : "") + variables[k].getName() + "=" + variables[k].getCategories()[rest % variables[k].numberValues()]);
				rest /= variables[k].numberValues();
			}
			// A node without parents has a single column, headed "P".
			header[j + 1] = variables.length > 1 ? label.toString() : "P";
		}
		m_table = new DefaultTableModel(header, 0) {
			public boolean isCellEditable(int row, int column) {
				return column > 0;
			}
		};
		double[] values = m_contents.getProbability().getValues();
		for (int i = 0; i < variable.numberValues(); i++) {
			Object[] row = new Object[columns + 1];
			row[0] = variable.getCategories()[i];
			for (int j = 0; j < columns; j++) {
				// Values are stored row by row per state; e.g. with 3 columns, state 1 in column 2
				// is values[5].
				row[j + 1] = values[i * columns + j];
			}
			m_table.addRow(row);
		}

		// Absent or unparsable text gives null, which means no plug-in is stored.
		JSONObject sensor = json(value(properties, "sensor"));
		JSONObject action = json(value(properties, "action"));
		pluginChoice(m_sensor, m_pluginManager.getMapSensorPlugs().keySet(), m_sensorProperties, sensor, true);
		pluginChoice(m_action, m_pluginManager.getMapActionPlugs().keySet(), m_actionProperties, action, false);
		m_actionStates = new JTextField(action != null && action.get("states") != null
				? String.join(", ", (List<String>) action.get("states")) : "");

		JPanel form = new JPanel(new GridLayout(0, 2, 3, 3));
		addRow(form, "Name", m_name);
		addRow(form, "States (comma separated)", m_states);
		addRow(form, "", m_explanatory);
		addRow(form, "Cost", m_cost);
		addRow(form, "Comment", m_comment);
		addRow(form, "Child network URL", m_childNetworkURL);
		addRow(form, "Markov node", m_markovNode);
		addRow(form, "Sensor plug-in", m_sensor);
		addRow(form, "Action plug-in", m_action);
		addRow(form, "Action states (comma separated)", m_actionStates);
		JPanel tables = new JPanel(new GridLayout(0, 1, 3, 3));
		tables.add(table(m_table, "Probabilities"));
		tables.add(table(m_sensorProperties, "Sensor properties"));
		tables.add(table(m_actionProperties, "Action properties"));
		getBody().setLayout(new BorderLayout());
		getBody().add(form, BorderLayout.NORTH);
		getBody().add(tables, BorderLayout.CENTER);
	}

	/**
	 * Checks all fields, then writes them to the node; on an error the dialog stays open and the
	 * node is unchanged.
	 */
	protected void buttonOkPressed(ActionEvent event) {
		try {
			String name = m_name.getText().trim();
			// An empty name is rejected, and so is a name another node already has; keeping the
			// node's own name is allowed.
			if (name.isEmpty() || (!name.equals(m_node.getName()) && m_graph.getNode(name) != null)) {
				throw new IllegalArgumentException("invalid or used node name: " + name);
			}
			// Splitting drops the spaces around commas; e.g. "on , off,unknown" gives on, off,
			// unknown.
			String[] states = m_states.getText().trim().split("\\s*,\\s*");
			// The comparison is on the joined, ordered lists, so reordering the same states also
			// counts as a change.
			boolean statesChanged = !String.join(",", states).equals(String.join(",", m_contents.getVariable().getCategories()));
			// Parsing into a copy keeps the node's own array untouched until every check below has
			// passed.
			double[] values = m_contents.getProbability().getValues().clone();
			int columns = m_table.getColumnCount() - 1;
			for (int i = 0; i < m_table.getRowCount(); i++) {
				for (int j = 0; j < columns; j++) {
					// A cell that does not parse throws, and its message is shown before anything
					// is written.
					values[i * columns + j] = Double.parseDouble(m_table.getValueAt(i, j + 1).toString());
				}
			}
			String cost = m_cost.getText().trim();
			if (!cost.isEmpty()) {
				// Parsed only as a check; the cost is stored as the trimmed text.
				Double.parseDouble(cost);
			}
			JSONObject sensor = plugin(m_sensor, m_sensorProperties);
			JSONObject action = plugin(m_action, m_actionProperties);
			if (action != null && !m_actionStates.getText().trim().isEmpty()) {
				JSONArray actionStates = new JSONArray();
				for (String s : m_actionStates.getText().trim().split("\\s*,\\s*")) {
					actionStates.add(s);
				}
				action.put("states", actionStates);
			}

			// When the states changed, the edited table values are dropped. The node gets its new
			// categories, and each child is given its own categories again so its table is set up
			// anew against the new states.
			if (statesChanged) {
				m_contents.setCategories(states);
				// getChildren may return null, which is treated like a node without children.
				for (Enumeration e = m_node.getChildren(); e != null && e.hasMoreElements();) {
					// getNodeIn of an edge leaving this node is the child.
					ContentsChanceNode child = (ContentsChanceNode) ((Edge) e.nextElement()).getNodeIn().getContents();
					child.setCategories(child.getVariable().getCategories());
				}
			} else {
				m_contents.getProbability().setValues(values);
			}
			m_contents.setExplanatory(m_explanatory.isSelected());
			Vector properties = m_contents.getVariableProperties();
			setProperty(properties, "cost", cost);
			setProperty(properties, "comment", m_comment.getText().trim());
			setProperty(properties, "childNetworkURL", m_childNetworkURL.getText().trim());
			// An empty selection or value removes the entry, since setProperty stores only
			// non-empty values.
			setProperty(properties, "markov_node", (String) m_markovNode.getSelectedItem());
			setProperty(properties, "sensor", sensor == null ? null : sensor.toJSONString());
			setProperty(properties, "action", action == null ? null : action.toJSONString());
			// The name is written last, after all other writes.
			m_node.setName(name);
			dispose();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage());
		}
	}

	private static DefaultTableModel propertiesModel() {
		return new DefaultTableModel(new Object[] { "Property", "Value" }, 0) {
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}
		};
	}

	/**
	 * Fills the plug-in choice (empty entry = none) and shows the chosen plug-in's required
	 * properties, with the values the node has for them.
	 */
	private void pluginChoice(final JComboBox choice, Iterable<String> names, final DefaultTableModel table, final JSONObject current, final boolean sensor) {
		choice.addItem("");
		for (String name : names) {
			choice.addItem(name);
		}
		// A stored plug-in whose name the manager does not know is added as an extra item, so the
		// node's choice is still shown and kept on OK.
		final String currentName = current == null ? "" : (String) current.get("name");
		choice.setSelectedItem(currentName);
		if (!currentName.equals(choice.getSelectedItem())) {
			choice.addItem(currentName);
			choice.setSelectedItem(currentName);
		}
		ActionListener fill = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = (String) choice.getSelectedItem();
				// Stored values are only used while the stored plug-in is selected; choosing
				// another starts from an empty map.
				Map existing = current != null && name.equals(currentName) && current.get("properties") != null ? (Map) current.get("properties") : new JSONObject();
				List<String> keys = new ArrayList<String>();
				Object plugin = sensor ? m_pluginManager.getMapSensorPlugs().get(name) : m_pluginManager.getMapActionPlugs().get(name);
				if (plugin != null) {
					// Required properties come first, then any stored keys the plug-in does not
					// require, so no stored value is hidden.
					for (String key : sensor ? ((com.ai.bayes.plugins.BNSensorPlugin) plugin).getRequiredProperties()
							: ((com.ai.bayes.plugins.BNActionPlugin) plugin).getRequiredProperties()) {
						keys.add(key);
					}
				}
				for (Object key : existing.keySet()) {
					if (!keys.contains(key.toString())) {
						keys.add(key.toString());
					}
				}
				// The table is rebuilt on every selection, so values typed for a plug-in are lost
				// when another is chosen.
				table.setRowCount(0);
				for (String key : keys) {
					table.addRow(new Object[] { key, existing.get(key) == null ? "" : existing.get(key).toString() });
				}
			}
		};
		choice.addActionListener(fill);
		// Fills the table once for the initial selection; the listener does not use its event, so
		// null is passed.
		fill.actionPerformed(null);
	}

	/** {"name":..,"properties":{..}} of the chosen plug-in, null for none. */
	private static JSONObject plugin(JComboBox choice, DefaultTableModel table) {
		String name = (String) choice.getSelectedItem();
		if (name == null || name.isEmpty()) {
			return null;
		}
		JSONObject properties = new JSONObject();
		for (int i = 0; i < table.getRowCount(); i++) {
			String value = table.getValueAt(i, 1) == null ? "" : table.getValueAt(i, 1).toString();
			// Empty values are left out, so an unfilled required property is not stored at all.
			if (!value.isEmpty()) {
				properties.put(table.getValueAt(i, 0), value);
			}
		}
		JSONObject plugin = new JSONObject();
		plugin.put("name", name);
		plugin.put("properties", properties);
		return plugin;
	}

	private static JSONObject json(String text) {
		try {
			// A parse error or text that is not a JSON object ends in the catch, giving null.
			return text == null ? null : (JSONObject) new JSONParser().parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static String value(Vector properties, String key) {
		String value = BayesPropertiesUtil.getStringValue(properties, key);
		return value == null ? "" : value;
	}

	/** Replaces the entry "key = value"; an empty value removes it. */
	private static void setProperty(Vector properties, String key, String value) {
		for (Iterator it = properties.iterator(); it.hasNext();) {
			String entry = it.next().toString();
			int i = entry.indexOf('=');
			// The key is the trimmed text before the first '='. Every matching entry is removed,
			// so duplicates do not survive; e.g. "cost = 5" and "cost=7" both go for key "cost".
			if (i > 0 && entry.substring(0, i).trim().equals(key)) {
				it.remove();
			}
		}
		if (value != null && !value.isEmpty()) {
			properties.add(key + " = " + value);
		}
	}

	private static void addRow(JPanel form, String label, java.awt.Component field) {
		form.add(new JLabel(label));
		form.add(field);
	}

	private static JScrollPane table(DefaultTableModel model, String title) {
		JTable table = new JTable(model);
		// Makes a cell still being edited commit when the table loses focus, so OK reads the typed
		// value.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(javax.swing.BorderFactory.createTitledBorder(title));
		scroll.setPreferredSize(new Dimension(400, 90));
		return scroll;
	}
}
