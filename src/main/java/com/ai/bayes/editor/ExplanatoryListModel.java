package com.ai.bayes.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * List model of the explanatory nodes (the "Explanatory nodes" tab).
 */
public class ExplanatoryListModel extends NodesListModel {

	/**
	 * Rebuilds the list of explanatory nodes.
	 */
	public void update() {
		List<String> nodes = new ArrayList<String>();
		// Keeps the order of getAllNodes. A network must be set before calling update.
		for (String node : getBayesianNetwork().getAllNodes()) {
			if (getBayesianNetwork().isExplanatory(node)) {
				nodes.add(node);
			}
		}
		update(nodes);
	}
}
