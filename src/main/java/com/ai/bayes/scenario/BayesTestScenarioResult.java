package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.model.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a Bayesian scenario, read from the live network: the condition holds when the
 * target's posterior of the stop state meets the threshold.
 */
public class BayesTestScenarioResult implements TestScenarioResult {
    private final BayesianNetwork m_network;
    private final String m_targetNode;
    private final Condition m_condition;
    /**
     * Only the latest result per node is kept; a later addResult replaces it.
     */
    private final Map<String, TestResult> m_results = new ConcurrentHashMap<String, TestResult>();

    public BayesTestScenarioResult(BayesianNetwork network, String targetNode, Condition condition) {
        m_network = network;
        m_targetNode = targetNode;
        m_condition = condition;
    }

    @Override
    public void addResult(String node, TestResult testResult) {
        m_results.put(node, testResult);
    }

    /** Nodes with tests whose OK states are less likely than not. */
    @Override
    public Collection<Fault> getAllNodesWithFaultResult() {
        List<Fault> faults = new ArrayList<Fault>();
        for (String node : m_network.getAllNodesWithTests()) {
            // A node counts as faulty when its cumulative OK probability is below 0.5, e.g. 0.4.
            // Exactly 0.5 is not a fault.
            if (m_network.getCumulativeOKValue(node) < 0.5) {
                Pair<String, Double> state = m_network.getMostLikelyStateAndProbability(node);
                faults.add(new Fault(node, state.fst, state.snd));
            }
        }
        return faults;
    }

    /** The node's last result, else its most likely state in the network. */
    @Override
    public TestResult getResult(final String node) {
        TestResult result = m_results.get(node);
        if (result != null) {
            return result;
        }
        // A node outside the network gets a null state, so its result fails. The fallback is built
        // on each call and never stored, so it follows the network's current beliefs.
        final String state = m_network.getAllNodes().contains(node) ? m_network.getMostLikelyState(node) : null;
        return new TestResult() {
            public boolean isSuccess() {
                return state != null;
            }

            public String getName() {
                return node;
            }

            public String getObserverState() {
                return state;
            }

            // Null, so the single observer state is the one that counts.
            public List<Map<String, Number>> getObserverStates() {
                return null;
            }

            public String getRawData() {
                return null;
            }
        };
    }

    @Override
    public boolean isConditionMet() {
        // Checked first, so the condition is never evaluated when the condition is null or the
        // target is not in the network.
        return isScenarioDefined() && m_condition.isMet(m_network, m_targetNode);
    }

    @Override
    public boolean isFinished() {
        // The scenario finishes exactly when its condition holds.
        return isConditionMet();
    }

    /** The target is a node of the network and there is a condition. */
    @Override
    public boolean isScenarioDefined() {
        return m_condition != null && m_targetNode != null && m_network.getAllNodes().contains(m_targetNode);
    }
}
