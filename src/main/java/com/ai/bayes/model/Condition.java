package com.ai.bayes.model;

/**
 * An immutable stop condition on the posterior of a target node: P(target = stopState) compared
 * with the threshold by the operator. Operator codes: 0 means P &gt;= threshold (the editor's
 * default, with 0.9), 1 means P &lt;= threshold; any other code is never met.
 */
public class Condition {

	private static final int GREATER_OR_EQUAL = 0;
	private static final int LESS_OR_EQUAL = 1;

	private final double m_threshold;
	private final int m_operator;
	private final String m_stopState;

	public Condition(Number threshold, int operator, String stopState) {
		// A null threshold throws here. The double is read once, so the condition stays fixed.
		m_threshold = threshold.doubleValue();
		m_operator = operator;
		m_stopState = stopState;
	}

	public String getStopState() {
		return m_stopState;
	}

	public double getThreshold() {
		return m_threshold;
	}

	public int getOperator() {
		return m_operator;
	}

	/**
	 * True when the posterior of the stop state of <code>target</code> under the network's current
	 * evidence meets the condition.
	 */
	public boolean isMet(BayesianNetwork network, String target) {
		// An unknown target or stop state gives 0. With a positive threshold, ">=" is then never
		// met and "<=" always is.
		double p = network.queryProbabilityValue(target, m_stopState);
		switch (m_operator) {
		case GREATER_OR_EQUAL:
			return p >= m_threshold;
		case LESS_OR_EQUAL:
			return p <= m_threshold;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		// Example: "Condition[P(OK) >= 0.9]".
		return "Condition[P(" + m_stopState + ") " + (m_operator == GREATER_OR_EQUAL ? ">=" : m_operator == LESS_OR_EQUAL ? "<=" : "op" + m_operator) + " " + m_threshold + "]";
	}
}
