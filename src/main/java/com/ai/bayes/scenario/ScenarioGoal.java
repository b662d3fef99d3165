/*
 * Describes what a scenario aims at: the target node, the condition, the scenario type and the
 * polling settings. The polling frequency, always-on, fixed-rate, all-in-parallel and cron fields
 * start from the Config singleton whenever an instance is built. Each goal therefore holds
 * whatever Config returned at that moment and does not follow later Config changes.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.Condition;
import com.ai.util.resource.Config;

public class ScenarioGoal {
    String targetNode;
    Condition condition;
    ScenarioType scenarioType = ScenarioType.DIAGNOSIS;
    /**
     * Field initializers run before the body of either constructor, so both constructors start
     * from these Config values.
     */
    private int pollingFrequency = Config.getInstance().getDefaultPollingFrequency();
    private boolean alwaysOn = Config.getInstance().isDiagnosisAlwaysOnMode();
    private boolean fixedRate = Config.getInstance().isPollingFixedRate();
    private boolean allInParallel = Config.getInstance().isAllInParallel();
    private String cronText = Config.getInstance().getCron();

    public ScenarioGoal() {
    }

    public ScenarioGoal(String targetNode, Condition condition, ScenarioType scenarioType) {
        // With a null argument the field keeps its initial null, so the result is the same either
        // way.
        if (targetNode != null)
            this.targetNode = targetNode;
        this.condition = condition;
        // isConditionRequired() calls equals on this type, so passing null here makes that method
        // throw NullPointerException.
        this.scenarioType = scenarioType;
    }

    // shallow copy
    @Override
    public ScenarioGoal clone() {
        // condition is shared by reference.
        ScenarioGoal tg = new ScenarioGoal();
        // The no-arg constructor first fills in the Config defaults, and the setters below replace
        // every one of them with this goal's values.
        tg.setCondition(condition);
        tg.setScenarioType(scenarioType);
        tg.setTargetNode(targetNode);
        tg.setAllInParallel(allInParallel);
        tg.setAlwaysOn(alwaysOn);
        tg.setCronText(cronText);
        tg.setFixedRate(fixedRate);
        tg.setPollingFrequency(pollingFrequency);
        return tg;
    }

    public boolean isConditionRequired() {
        return isConditionRequired(scenarioType);
    }

    public boolean isConditionRequired(ScenarioType scenarioType) {
        // True only for DIAGNOSIS and TROUBLESHOOTING. The parameter shadows the field, so this
        // overload tests the given type, not this goal's.
        return scenarioType.equals(ScenarioType.DIAGNOSIS) ||
                scenarioType.equals(ScenarioType.TROUBLESHOOTING);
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
        return "ScenarioGoal{" +
                "targetNode='" + targetNode + '\'' +
                ", condition=" + condition +
                ", scenarioType=" + scenarioType +
                ", alwaysOn=" + alwaysOn +
                '}';
    }
}
