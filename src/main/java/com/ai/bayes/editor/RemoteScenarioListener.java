package com.ai.bayes.editor;

import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;

/**
 * Receives the type, status and active flag of a remote scenario.
 */
public interface RemoteScenarioListener {
    void updateRemoteScenario(ScenarioType scenarioType, ScenarioStatus scenarioStatus, boolean active);
}
