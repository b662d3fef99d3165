package com.ai.bayes.scenario;

/**
 * Receives each test result of a scenario, and the scenario's status messages.
 */
public interface TestScenarioListener {
    /**
     * The node is passed separately because the result's getName may differ from it.
     */
    void processTestResult(String node, TestResult testResult);
}
