package com.ai.bayes.model;

import java.util.Comparator;

/**
 * Orders node names by their cost in the network, cheapest first.
 */
class CostOnlyComparator implements Comparator {

	private BayesianNetwork network;

	CostOnlyComparator(BayesianNetwork network) {
		this.network = network;
	}

	public int compare(Object o1, Object o2) {
		// Costs are read again on every comparison. A node without a cost counts as 1.0.
		return Double.compare(network.getCost(o1.toString()), network.getCost(o2.toString()));
	}
}
