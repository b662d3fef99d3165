/*
 * Observable wrapper around a ScenarioGoal that holds the target node name, its condition and the
 * scenario type. The name and condition setters write through to the goal and then notify
 * observers. setScenarioType and setScenarioGoal change state without notifying, so observers are
 * not told about those changes.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioType;

import java.util.Observable;

/**
 * The target node or root of the dependent network associated with a scenario.
 */
public class TargetNode extends Observable {

    /**
     * Replaced as a whole by setScenarioGoal; every getter reads through whichever goal is
     * current.
     */
    private ScenarioGoal scenarioGoal;

    public TargetNode() {
        scenarioGoal = new ScenarioGoal();
    }

    public void setScenarioGoal(ScenarioGoal scenarioGoal) {
        this.scenarioGoal = scenarioGoal;
    }

    public Condition getCondition() {
        return scenarioGoal.getCondition();
    }

    public String getName() {
        return scenarioGoal.getTargetNode();
    }

    public void setName(String name) {
        scenarioGoal.setTargetNode(name);
        setChanged();
        notifyObservers();
    }

    public void setCondition(Condition condition) {
        scenarioGoal.setCondition(condition);
        setChanged();
        notifyObservers();
    }

    /**
     * Sets both values and notifies once, so observers are called only after the new name and
     * condition are both in place.
     */
    public void setTarget(String name, Condition condition) {
        scenarioGoal.setTargetNode(name);
        scenarioGoal.setCondition(condition);
        setChanged();
        notifyObservers();
    }

    public ScenarioType getScenarioType() {
        return scenarioGoal.getScenarioType();
    }

    public void setScenarioType(ScenarioType scenarioType) {
        this.scenarioGoal.setScenarioType(scenarioType);
    }

    public ScenarioGoal getScenarioGoal() {
        return scenarioGoal;
    }

    /**
     * Checks if condition required and whether it's provided
     * @return true if target node has proper condition
     */
    public boolean isValid() {
        // When a condition is required, a name with a null condition gives false; when no
        // condition is required, the result is true even with no name.
        if (scenarioGoal.isConditionRequired()) {
            return getCondition() != null && getName() != null;
        }
        return true;
    }

    public String toString() {
        return "TargetNode{" +
            "scenarioGoal=" + scenarioGoal +
            '}';
    }

}
