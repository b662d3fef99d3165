package com.ai.bayes.scenario;

/**
 * The lifecycle of a scenario: CREATED, INITIALIZED, RUNNING, then STOPPING or FINISHED.
 */
public enum ScenarioStatus {
    /**
     * getStatus accepts any case, e.g. "running" gives RUNNING.
     */
    CREATED, INITIALIZED, RUNNING, STOPPING, STOPPED, FINISHED, INVALID, FAILED;

    /**
     * Matches the constant name ignoring case, as toString writes it; unknown or null input throws
     * RuntimeException.
     */
    public static ScenarioStatus getStatus(String status) {
        for (ScenarioStatus s : values()) {
            // equalsIgnoreCase is false for null, so null input reaches the exception.
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        throw new RuntimeException("Scenario status " + status + " not defined");
    }
}
