/*
 * Holds a scenario goal with the same fields and Config-derived defaults as ScenarioGoal;
 * ConditionMonitor reads its always-on flag and target node. Unlike ScenarioGoal, its constructor
 * assigns targetNode even when it is null, it has no isConditionRequired, and clone copies only
 * part of the state.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.Condition;
import com.ai.util.resource.Config;

public class TestScenarioGoal {
    String targetNode;
    Condition condition;
    ScenarioType scenarioType = ScenarioType.DIAGNOSIS;
    /**
     * These initializers call Config for every new instance, before either constructor body runs.
     */
    private int pollingFrequency = Config.getInstance().getDefaultPollingFrequency();
    private boolean alwaysOn = Config.getInstance().isDiagnosisAlwaysOnMode();
    private boolean fixedRate = Config.getInstance().isPollingFixedRate();
    private boolean allInParallel = Config.getInstance().isAllInParallel();
    private String cronText = Config.getInstance().getCron();

    public TestScenarioGoal() {
    }

    public TestScenarioGoal(String targetNode, Condition condition, ScenarioType scenarioType) {
        this.targetNode = targetNode;
        this.condition = condition;
        this.scenarioType = scenarioType;
    }

    // shallow copy
    @Override
    public TestScenarioGoal clone() {
        TestScenarioGoal tg = new TestScenarioGoal();
        // Only the condition (by reference) and the type carry over. The copy's target node is
        // null, and its polling, always-on, fixed-rate, parallel and cron values come fresh from
        // Config, not from this goal.
        tg.setCondition(condition);
        tg.setScenarioType(scenarioType);
        return tg;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    public void setScenarioType(ScenarioType scenarioType) {
        this.scenarioType = scenarioType;
    }

    public int getPollingFrequency() {
        return pollingFrequency;
    }

    public void setPollingFrequency(int pollingFrequency) {
        this.pollingFrequency = pollingFrequency;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public void setAlwaysOn(boolean alwaysOn) {
        this.alwaysOn = alwaysOn;
    }

    public boolean isFixedRate() {
        return fixedRate;
    }

    public void setFixedRate(boolean fixedRate) {
        this.fixedRate = fixedRate;
    }

    public boolean isAllInParallel() {
        return allInParallel;
    }

    public void setAllInParallel(boolean allInParallel) {
        this.allInParallel = allInParallel;
    }

    public String getCronText() {
        return cronText;
    }

    public void setCronText(String cronText) {
        this.cronText = cronText;
    }

    @Override
    public String toString() {
        return "TestScenarioGoal{" +
                "targetNode='" + targetNode + '\'' +
                ", condition=" + condition +
                ", scenarioType=" + scenarioType +
                ", alwaysOn=" + alwaysOn +
                '}';
    }
}
