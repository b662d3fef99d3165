/*
 * Contract for finding and iterating test commands keyed by node name; TestScenario reads
 * getAllCommands once and caches the map.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.Pair;

import java.util.Map;

public interface TestCommandRegistry {
    TestCommand findCommandByNodeName(String targetNode);
    public Map<String, TestCommand> getAllCommands();
    public boolean hasNextCommand();
    Pair<String, TestCommand> getNextCommand();
    void removeCommandFromRegistry(String node);
    void init();
}
