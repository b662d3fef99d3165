/*
 * Maps a scenario status to the commands allowed in it: CREATED, INITIALIZED, STOPPED and FINISHED
 * allow START and REMOVE, INVALID and FAILED allow only REMOVE, and RUNNING allows only STOP.
 */
package com.ai.bayes.scenario;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands that can be send to the scenario
 */
public enum ScenarioCommand {


    START, STOP, REMOVE;

    /**
     * Any other status gives an empty list, and a null status throws NullPointerException at the
     * first equals call.
     */
    public static List<ScenarioCommand> getPossibleCommands(ScenarioStatus scenarioStatus) {
        ArrayList<ScenarioCommand> list = new ArrayList();
        if (scenarioStatus.equals(ScenarioStatus.CREATED) || scenarioStatus.equals(ScenarioStatus.STOPPED)
                || scenarioStatus.equals(ScenarioStatus.FINISHED) || scenarioStatus.equals(ScenarioStatus.INITIALIZED)) {
            list.add(ScenarioCommand.START);
            list.add(ScenarioCommand.REMOVE);
        } else if (scenarioStatus.equals(ScenarioStatus.INVALID) || scenarioStatus.equals(ScenarioStatus.FAILED)) {
            list.add(ScenarioCommand.REMOVE);
        } else if (scenarioStatus.equals(ScenarioStatus.RUNNING)) {
            list.add(ScenarioCommand.STOP);
        }
        return list;
    }
}
