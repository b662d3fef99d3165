package com.ai.util.plot;

import com.ai.bayes.model.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Data of the heat map in BNPlotPanel: x is the data point (time slot), y the node index and z
 * the 1-based index of the node's observed state, with one colour per state.
 */
public class BNDataSet {

	private final List<String> m_nodes;
	private final List<String> m_states;
	private final List<Pair<Color, String>> m_statesColours = new ArrayList<Pair<Color, String>>();
	/** (x, y) -> {x, y, z}; a later value at the same place replaces the former one */
	private final Map<String, double[]> m_values = new LinkedHashMap<String, double[]>();

	public BNDataSet(List nodes, List states, int dataPoints) {
		// The lists are copied, so later changes to the caller's lists cannot shift the indexes.
		m_nodes = new ArrayList<String>(nodes);
		m_states = new ArrayList<String>(states);
		for (int i = 0; i < m_states.size(); i++) {
			// Hues are spread evenly: 4 states give hues 0, 0.25, 0.5 and 0.75.
			m_statesColours.add(new Pair<Color, String>(Color.getHSBColor((float) i / m_states.size(), 0.8f, 0.9f), m_states.get(i)));
		}
		// the plot's legend axis needs at least one entry
		if (m_states.isEmpty()) {
			m_statesColours.add(new Pair<Color, String>(Color.lightGray, ""));
		}
	}

	public List<String> getNodes() {
		return m_nodes;
	}

	public String[] getNodesInCorrectOrder() {
		return m_nodes.toArray(new String[m_nodes.size()]);
	}

	/** Colour and name of each state, in the order of the state index (z - 1). */
	public List<Pair<Color, String>> getMapOfStatesColours() {
		return m_statesColours;
	}

	public synchronized XYZDataset getDataset() {
		// One column per stored (x, y). The order is that of first insertion, because
		// LinkedHashMap keeps an entry's position when its value is replaced.
		double[][] data = new double[3][m_values.size()];
		int i = 0;
		for (double[] v : m_values.values()) {
			data[0][i] = v[0];
			data[1][i] = v[1];
			data[2][i] = v[2];
			i++;
		}
		DefaultXYZDataset dataset = new DefaultXYZDataset();
		// A new dataset on each call, a snapshot independent of later setValue calls.
		dataset.addSeries("states", data);
		return dataset;
	}

	/** Removes all current values. */
	public synchronized void buildEmptyDataSet() {
		m_values.clear();
	}

	/**
	 * Stores the state of the node at the data point; an unknown node or state throws
	 * IllegalArgumentException.
	 */
	public synchronized void setValue(int dataPointIndex, String node, String state) {
		// indexOf takes the first match, so a repeated node name always maps to its first row.
		int y = m_nodes.indexOf(node);
		// An unknown state gives -1 + 1 = 0, so z = 0 never stands for a state.
		int z = m_states.indexOf(state) + 1;
		if (y < 0 || z < 1) {
			throw new IllegalArgumentException("unknown node or state " + node + "[" + state + "]");
		}
		// The key is "x:y", e.g. data point 3 on node row 2 gives "3:2".
		m_values.put(dataPointIndex + ":" + y, new double[] { dataPointIndex, y, z });
	}
}
