package com.ai.bayes.scenario;

/**
 * The outcome of a repair action.
 */
public interface ActionResult {
    boolean isSuccess();

    /**
     * The observed state after the action, named like TestResult's getObserverState.
     */
    String getObserverState();
}
