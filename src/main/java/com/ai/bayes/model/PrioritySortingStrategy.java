package com.ai.bayes.model;

import com.ai.util.resource.PrintUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Orders the observable nodes of a network through ProbabilityCostComparator: by how much observing
 * them leads the target node to the condition's stop state, per unit of cost. The target, observed,
 * explanatory, clone and skipped nodes are left out, so the comparator's trial observations never
 * touch existing evidence.
 */
public class PrioritySortingStrategy implements SortingStrategy {

	private static final Log m_log = LogFactory.getLog(PrioritySortingStrategy.class);

	private String targetNode;
	private Condition condition;

	public PrioritySortingStrategy(String targetNode, Condition condition) {
		this.targetNode = targetNode;
		this.condition = condition;
	}

	public Collection getNextActions(BayesianNetwork network) {
		// Built anew on every call from the current evidence and skip marks.
		List nodes = refreshObservationNeeded(network);
		if (nodes.isEmpty())
			return new ArrayList();
		// Sorts the fresh list in place, so the caller owns the returned list.
		Collections.sort(nodes, new ProbabilityCostComparator(targetNode, condition, network));
		if (m_log.isDebugEnabled())
			m_log.debug("getNextActions(): " + PrintUtils.collectionToString(nodes));
		return nodes;
	}

	public String getNextAction(BayesianNetwork network) {
		List nodes = (List) getNextActions(network);
		// The first node after sorting is the best one.
		return nodes.isEmpty() ? null : (String) nodes.get(0);
	}

	public boolean hasNextAction(BayesianNetwork network) {
		// Filters without sorting, so it is cheaper than getNextActions.
		return !refreshObservationNeeded(network).isEmpty();
	}

	private List refreshObservationNeeded(BayesianNetwork network) {
		List list = new ArrayList();
		for (String node : network.getAllNodes()) {
			// isClone scans every node, so this filter is quadratic in the node count.
			if (!node.equals(targetNode) && !network.isNodeObserved(node) && !network.isClone(node)
					&& !network.isExplanatory(node) && !network.isSkipped(node))
				list.add(node);
		}
		return list;
	}
}
