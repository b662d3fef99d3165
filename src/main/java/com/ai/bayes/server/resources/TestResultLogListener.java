/*
 * Logs each test result a scenario processes, using the ScenarioResources logger, and marks
 * results for the scenario goal's target node as TARGET.
 */
package com.ai.bayes.server.resources;

import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener that logs the processed test results of a scenario
 *
 */
class TestResultLogListener implements TestScenarioListener {

	private static final Log m_log = LogFactory.getLog(ScenarioResources.class);

	final ScenarioConfig scenarioConfig;
	final ScenarioResources scenarioResources;

	TestResultLogListener(ScenarioResources scenarioResources, ScenarioConfig scenarioConfig) {
		this.scenarioResources = scenarioResources;
		this.scenarioConfig = scenarioConfig;
	}

	/**
	 * @see com.ai.bayes.scenario.TestScenarioListener#processTestResult(java.lang.String, com.ai.bayes.scenario.TestResult)
	 */
	@Override
	public void processTestResult(String node, TestResult result) {
		// Compares the processed node with the goal's target node on every call, so a changed goal
		// is picked up.
		if (node.equals(scenarioConfig.getScenarioInput().getScenarioGoal().getTargetNode())) {
			m_log.info("Process TARGET ("+node+"), test " + result.getName() +"("+result.getObserverState()+")");
		}else{
			m_log.info("Process node ("+node+"), test  " + result.getName() +"("+result.getObserverState()+")");
		}

	}
}
