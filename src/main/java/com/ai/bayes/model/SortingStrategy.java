package com.ai.bayes.model;

import java.util.Collection;

/**
 * Chooses which nodes of a network to observe next, best first.
 */
public interface SortingStrategy {

	/** Node names to observe, best first; an empty collection, never null. */
	Collection getNextActions(BayesianNetwork network);

	/** The best node to observe, or null when none is left. */
	String getNextAction(BayesianNetwork network);

	/**
	 * True exactly when getNextActions would return a non-empty collection.
	 */
	boolean hasNextAction(BayesianNetwork network);
}
