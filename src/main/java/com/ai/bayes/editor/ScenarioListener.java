package com.ai.bayes.editor;

import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.ScenarioType;

/**
 * Receives scenario type and status changes, typically to refresh UI controls.
 */
public interface ScenarioListener {

	/**
	 * Updates scenario status based on information provided.
	 * @param scenarioType
	 * @param scenarioStatus
	 */
	public void updateScenario(ScenarioType scenarioType, ScenarioStatus scenarioStatus);

	
	
}
