/*
 * Holds the parts of a scenario request: name, network, condition, target node, resource context
 * and type. The fields and the constructor are package-private, so only code in this package can
 * fill them, and others can only read them.
 */
package com.ai.bayes.server.bn;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioType;

/**
 * The parts of a scenario request, filled and checked by ScenarioFormInputBuilder.
 */
public class ScenarioFormInput {
	String name;
	BayesianNetwork bayesianNetwork;
	Condition condition;
	String target;
	String resourceContext;
	ScenarioType scenarioType;

	ScenarioFormInput() {
	}

	/**
	 * This is the public entry point, and each call gives a new, separate builder.
	 */
	public static ScenarioFormInputBuilder createBuilder() {
		return new ScenarioFormInputBuilder();
	}

	public String getName() {
		return name;
	}

	public BayesianNetwork getBayesianNetwork() {
		return bayesianNetwork;
	}

	public Condition getCondition() {
		return condition;
	}

	public String getTarget() {
		return target;
	}

	public String getResourceContext() {
		return resourceContext;
	}

	public ScenarioType getScenarioType() {
		return scenarioType;
	}
}
