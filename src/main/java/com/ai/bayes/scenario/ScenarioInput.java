/*
 * Pairs a Bayesian network with a scenario goal behind read-only getters; toString prints only the
 * goal and leaves out the network.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

public class ScenarioInput {
    private BayesianNetwork bayesianNetwork;
    private ScenarioGoal scenarioGoal;

    public ScenarioInput(BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.scenarioGoal = scenarioGoal;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public ScenarioGoal getScenarioGoal() {
        return scenarioGoal;
    }

    @Override
    public String toString() {
        return "ScenarioInput{" +
                "scenarioGoal=" + scenarioGoal +
                '}';
    }
}
