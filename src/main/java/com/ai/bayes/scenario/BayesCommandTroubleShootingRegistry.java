/*
 * Keeps a map from node name to test command, filled from the sensor plugin manager, and hands out
 * commands in the order a SortingStrategy picks nodes of the network. Lookups of nodes without a
 * command, and removals, mark nodes as skipped in the network. init refills the map and clears the
 * skip mark of each node that has tests, so the registry can be reused across runs.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.SortingStrategy;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.plugins.BNSensorPluginManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesCommandTroubleShootingRegistry implements TestCommandRegistry {
    private static final Log m_log = LogFactory.getLog(BayesCommandTroubleShootingRegistry.class);

    private Map<String, TestCommand> map = new ConcurrentHashMap<String, TestCommand>();
    private SortingStrategy sortingStrategy;
    private BayesianNetwork network;
    BNSensorPluginManager bnSensorPluginManager;

    public BayesCommandTroubleShootingRegistry(SortingStrategy sortingStrategy, BayesianNetwork bayesianNetwork) {
        this.sortingStrategy = sortingStrategy;
        this.network = bayesianNetwork;
        this.bnSensorPluginManager = BNSensorPluginFactory.getPluginManager();
        // The map is filled here, so a new registry is ready for lookups without a separate init
        // call.
        init();
    }

    @Override
    public void init() {
        String methodWithParams = "init()";
        m_log.debug(methodWithParams);
        // The map is replaced with the plugin manager's result rather than merged into, so
        // commands removed earlier reappear.
        map = bnSensorPluginManager.getAllTests(network);

        for (String node: network.getAllNodesWithTests())
            network.removeSkipped(node);
    }

    @Override
    public TestCommand findCommandByNodeName(String nodeName) {
        String methodWithParams = "findCommandByNodeName()";
        m_log.debug(methodWithParams + " " + nodeName);
        // A node without a command is marked skipped and gets a NoCommand; a null name also gets a
        // NoCommand but marks nothing.
        if ((nodeName != null) && (map.get(nodeName) != null))
            return map.get(nodeName);
        if (nodeName != null)
            network.setSkipped(nodeName);
        return new NoCommand();
    }

    @Override
    public Map<String, TestCommand> getAllCommands() {
        return map;
    }

    @Override
    public boolean hasNextCommand() {
        return sortingStrategy.hasNextAction(network);
    }

    @Override
    public Pair<String, TestCommand> getNextCommand() {
        String node = sortingStrategy.getNextAction(network);
        // The node chosen by the strategy is resolved through findCommandByNodeName, so a chosen
        // node lacking a command comes back paired with a NoCommand and is marked skipped.
        return new Pair<String, TestCommand>(node, findCommandByNodeName(node));
    }

    @Override
    public void removeCommandFromRegistry(String nodeName) {
        m_log.debug("removeCommandFromRegistry(" + nodeName + ")");
        // Besides dropping the command, the node is marked skipped in the network; only init
        // clears that mark, and only for nodes that have tests.
        map.remove(nodeName);
        network.setSkipped(nodeName);
    }
}
