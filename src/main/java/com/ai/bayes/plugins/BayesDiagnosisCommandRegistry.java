/*
 * Exposes the network's tests from the sensor plugin manager as a command registry without any
 * sequencing: there is no next command, lookup by name yields null and removal does nothing.
 */
package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesDiagnosisCommandRegistry implements TestCommandRegistry {
    private static final Log m_log = LogFactory.getLog(BayesDiagnosisCommandRegistry.class);

    BayesianNetwork bayesianNetwork;
    BNSensorPluginManager bnSensorPluginManager;

    public BayesDiagnosisCommandRegistry(BayesianNetwork n) {
        this.bayesianNetwork =n;
        this.bnSensorPluginManager = BNSensorPluginFactory.getPluginManager();
    }

    @Override
    public TestCommand findCommandByNodeName(String nodeName) {
        return null;
    }

    @Override
    public Map<String, TestCommand> getAllCommands() {
        String methodWithParams = "getAllCommands()";
        m_log.debug(methodWithParams);
        // The plugin manager is asked on every call and this class keeps no copy of the result, so
        // init only triggers that lookup and its debug log.
        return bnSensorPluginManager.getAllTests(bayesianNetwork);
    }

    @Override
    public boolean hasNextCommand() {
         // Since this is always false, any loop driven by hasNextCommand runs zero times against
         // this registry.
         return false;
    }

    @Override
    public Pair<String, TestCommand> getNextCommand() {
        return null;
    }

    @Override
    public void removeCommandFromRegistry(String command) {
        return;
    }

    @Override
    public void init() {
        getAllCommands();
    }
}
