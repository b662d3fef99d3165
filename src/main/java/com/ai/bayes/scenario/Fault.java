package com.ai.bayes.scenario;

/**
 * A node whose most likely state is not an OK state, with that state and its probability.
 */
public class Fault {
    private final String m_node;
    private final String m_state;
    private final double m_probability;

    public Fault(String node, String state, double probability) {
        m_node = node;
        m_state = state;
        m_probability = probability;
    }

    @Override
    public String toString() {
        // For example, node n in state s with 0.75 prints "n[s]=0.75".
        return m_node + "[" + m_state + "]=" + m_probability;
    }
}
