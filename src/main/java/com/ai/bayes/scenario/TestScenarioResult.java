package com.ai.bayes.scenario;

import java.util.Collection;

/**
 * The state of a scenario against its goal: the results gathered and whether the condition holds.
 */
public interface TestScenarioResult {
    /**
     * Results are kept per node; BayesTestScenarioResult keeps only the latest one.
     */
    void addResult(String node, TestResult testResult);

    /** Nodes whose most likely state is not an OK state. */
    Collection<Fault> getAllNodesWithFaultResult();

    /** The node's result; never null. */
    TestResult getResult(String node);

    boolean isConditionMet();

    boolean isFinished();

    boolean isScenarioDefined();
}
