/*
 * Base for a runnable scenario: subclasses supply run and shutdown. This class keeps the state
 * that the CommandRunner and ConditionMonitor loops share: the shutdown flag, per-node raw
 * results, externally injected runtime data, and the listeners. execute clears the flag, runs the
 * subclass, then executes each child scenario in order with the same session context. Runners push
 * results into rawResults and out through notifyListeners. A single separate scenarioListener
 * receives the stop message from shutdownAndAwaitTermination. Runtime data is accepted only for
 * properties the node's command declares, and is copied into the context before each command run.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

public abstract class TestScenario {
    private static final Log m_log = LogFactory.getLog(TestScenario.class);
    protected TestCommandRegistry testCommandRegistry;
    protected TestScenarioResult testScenarioResult;
    protected TestScenarioGoal testScenarioGoal;
    private BayesianNetwork bayesianNetwork;
    /**
     * Child scenarios, executed one after another once this scenario's run returns.
     */
    private List<TestScenario> scenarios = new ArrayList<>();
    /**
     * Guarded by synchronizing on the list itself when adding and when notifying.
     */
    List<TestScenarioListener> listeners = new ArrayList<>();
    TestScenarioListener scenarioListener;
    /**
     * Filled lazily by getCommandsMap and then reused.
     */
    Map<String, TestCommand> commandsMap = null;
    protected boolean shutdown = false;
    /**
     * Stays -1 until execute copies the session ID; it appears only in log messages.
     */
    private Long scenarioID = -1L;
    /**
     * Maps each node to a JSON object with "time" and "rawData". It is a concurrent map because
     * several runners may write it.
     */
    protected Map<String, Object> rawResults = new ConcurrentHashMap<>();
    /**
     * Maps each node to its property values plus a "time_"+property timestamp in seconds.
     */
    Map<String, Object> runtimeData = new ConcurrentHashMap<>();
    // polling settings read by ConditionMonitor and CommandRunner
    protected int testFrequencyInSeconds;
    protected boolean fixedRate;

    public abstract String getName();
    public abstract ScenarioType getScenarioType();
    public abstract void run(TestSessionContext tContext);
    public abstract void shutdown();

    static Log getLog() {
        return m_log;
    }

    public void addTestScenario(TestScenario testScenario) {
        String methodWithParams = "addTestScenario(" + testScenario.getName() + ")";
        m_log.debug(methodWithParams);

        scenarios.add(testScenario);
    }

    public List<TestScenario> getScenarios() {
        return scenarios;
    }

    public Map<String, TestCommand> getCommandsMap() {
        if (commandsMap == null) {
            // Throws RuntimeException through getTestCommandRegistry if no registry has been set.
            commandsMap = getTestCommandRegistry().getAllCommands();
        }
        return commandsMap;
    }

    public synchronized void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        String methodWithParams = "addTestScenarioListener(" + testScenarioListener + ")";
        m_log.debug(methodWithParams);
        synchronized (listeners){
            listeners.add(testScenarioListener);
        }
    }

    public void execute(TestSessionContext testSessionContext) {
        String methodWithParams = "execute(" + getName() + ")" + " session ID=" + testSessionContext.getId();
        m_log.debug(methodWithParams);

        // Set before run so that every later log line carries this session's ID.
        scenarioID = testSessionContext.getId();
        // at the start make sure we're not shutdown already
        setShutdownFlag(false);

        // now running scenario
        run(testSessionContext);

        // if any additional scenario is added
        if (scenarios != null) {
            m_log.info( methodWithParams + " add other scenarios");
            for (TestScenario test : scenarios) {
                // Each child resets its own shutdown flag and runs its own children recursively,
                // sharing this context. If run blocks, the children wait.
                test.execute(testSessionContext);
            }
        }
    }

    protected void notifyListeners(String node, TestResult r) {
        // Null states are logged as empty strings.
        String stateString = r.getObserverState() == null? "" : r.getObserverState();
        String statesString = r.getObserverStates() == null ? "" : r.getObserverStates().toString();
        String methodWithParams = "notifyListeners(" + scenarioID + ")" + node + "," + r.getName() + ", state: " + stateString + ", states: " + statesString;
        m_log.debug(methodWithParams);
        // now notify the listeners with the result
        if (listeners.size() > 0) {
            synchronized (listeners) {
                for (TestScenarioListener testScenarioListener : listeners) {
                    // A listener that throws is logged and skipped, so the remaining listeners
                    // still get the result.
                    try {
                        testScenarioListener.processTestResult(node, r);
                    } catch (Exception e) {
                        m_log.error(methodWithParams + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    public void shutdownAndAwaitTermination() {
        String methodWithParams = "shutdownAndAwaitTermination(" + scenarioID + ")";
        m_log.info(methodWithParams);
        // The scenario listener sees the stop message on node "SCENARIO" before the subclass
        // shutdown runs. No flag is set here; any flag change is up to shutdown().
        notifyScenarioListener("SCENARIO", new SimpleResult("STOPPING_MESSAGE_TEST_SCENARIO"));

        shutdown();
    }

    protected void notifyScenarioListener(String node, TestResult testResult) {
        String methodWithParams = "notifyScenarioListener(" + scenarioID + ") " +
                node + ", " + testResult.getName() + " [" + testResult.getObserverState() + "]";
        m_log.debug(methodWithParams);
        // There is only one scenario listener, and addScenarioListener replaces the previous one.
        if (scenarioListener!= null) {
            try {
                scenarioListener.processTestResult(node, testResult);
            } catch (Exception e) {
                m_log.error(methodWithParams + ": " + e.getMessage());
            }
        }
    }

    public TestScenarioResult getTestScenarioResult() {
        // Throws an unchecked exception with no message when no result has been set.
        if (testScenarioResult == null) throw new RuntimeException();
        return testScenarioResult;
    }

    public void setTestScenarioResult(TestScenarioResult testScenarioResult) {
        this.testScenarioResult = testScenarioResult;
    }

    public TestCommandRegistry getTestCommandRegistry() {
        if (testCommandRegistry == null) throw new RuntimeException();
        return testCommandRegistry;
    }

    public void setTestCommandRegistry(TestCommandRegistry testCommandRegistry) {
        this.testCommandRegistry = testCommandRegistry;
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }

    protected void updateRawResultsMap(String node, TestResult r) {
        m_log.debug("updateContextWithResult(" + scenarioID +
                "), node= " + node +
                " , result name=" + r.getName() + ", observed state= " + r.getObserverState() +
                ", raw data= " + r.getRawData());
        JSONObject obj = new JSONObject();
        // Time is in whole seconds since the epoch. Each new entry replaces the node's previous
        // one, so only the latest raw data is kept.
        obj.put("time", System.currentTimeMillis()/1000);
        obj.put("rawData", r.getRawData());
        rawResults.put(node, obj);
    }

    public Map<String, Object> getRawResults() {
        return rawResults;
    }

    /**
     * Synchronized so that a flag written by one thread is seen by the runner and monitor threads.
     */
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public synchronized void setShutdownFlag(boolean flag) {
        m_log.info("setShutdownFlag(" + scenarioID + ") [" + flag + "]");
        shutdown = flag;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
    }

    public void addScenarioListener(TestScenarioListener testScenarioListener) {
        this.scenarioListener = testScenarioListener;
    }

    public boolean injectRuntimeData(String node, String property, Object object) {
        // A null object throws NullPointerException in this log line, before any checks.
        m_log.debug("injectRuntimeData(" + scenarioID + "), " + node + "," +  property + "," + object.toString() + ")");
        // let's make sure this node has already a test defined
        TestCommand testCommand = getCommandsMap().get(node);
        String[] runtimeProperties = testCommand == null ? null : testCommand.getRuntimeProperties();
        // If the node's command declares "threshold", injecting ("n1","threshold",5) stores
        // threshold=5 and time_threshold=now and returns true. An undeclared property, or a node
        // with no command, returns false.
        if (runtimeProperties != null && Arrays.asList(runtimeProperties).contains(property)) {
            // now let's add this property/object stuff
            Map map = (Map) runtimeData.computeIfAbsent(node, k -> new ConcurrentHashMap<>());
            map.put(property, object);
            map.put("time_" + property, System.currentTimeMillis()/1000);
            runtimeData.put(node, map);
        } else {
            String errorMessage = "runtime property: " + property + " not defined for the node " + node;
            m_log.warn(errorMessage);
            return false;
        }

        return true;
    }

    public void updateContextWithRuntimeData(TestSessionContext tContext, String node) {
        m_log.debug("updateContextWithRuntimeData(" + scenarioID + ") " + node );
        Map map = (Map) runtimeData.get(node);
        if (map == null) {
            m_log.debug("nothing to update with runtime data");
            return;
        }
        // Every key, including the time_ entries, overwrites the same-named context attribute.
        // Stored values stay, so they are reapplied before every later run.
        for (Object key : map.keySet() ) {
            m_log.debug("update runtime data " + key);
            tContext.setAttribute((String)key, map.get(key));
        }
    }

    /**
     * Minimal result for scenario-level messages. Success defaults to true, the name and observer
     * state both return the message, and it carries no states and no raw data.
     */
    protected class SimpleResult implements TestResult {
        String message;
        Boolean success = true;
        public SimpleResult(String message) {
            this.message = message;
        }
        public SimpleResult(Boolean success, String message) {
            this.message = message;
            this.success = success;
        }
        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String getName() {
            return message;
        }

        @Override
        public String getObserverState() {
            return message;
        }

        @Override
        public List<Map<String, Number>> getObserverStates() {
            return null;
        }

        @Override
        public String getRawData() {
            return null;
        }
    };
}
