package com.ai.bayes.model;

import com.ai.bayes.scenario.ScenarioType;

import java.util.Collection;

/**
 * Gives the next nodes to observe on a network: ranked towards the target's condition when there
 * is one, by cost alone otherwise (ScenarioFactory.getSortingStrategy).
 */
public class BayesianNetworkActionWalker {
    private final BayesianNetwork m_network;
    private final SortingStrategy m_sortingStrategy;

    public BayesianNetworkActionWalker(BayesianNetwork network, String targetNode, Condition condition) {
        m_network = network;
        // TROUBLESHOOTING needs both a target and a condition; if either is null the walker falls
        // back to SNAPSHOT.
        ScenarioType type = targetNode != null && condition != null ? ScenarioType.TROUBLESHOOTING : ScenarioType.SNAPSHOT;
        m_sortingStrategy = ScenarioFactory.getSortingStrategy(type, targetNode, condition);
    }

    /** The next node to observe, or null when none is left. */
    public String getNextAction() {
        // The strategy is chosen once in the constructor, while each call reads the network's
        // current evidence.
        return m_sortingStrategy.getNextAction(m_network);
    }

    public Collection<String> getNextActions() {
        return m_sortingStrategy.getNextActions(m_network);
    }

    public String[] getStates(String node) {
        return m_network.getStates(node);
    }
}
