/*
 * Base for runnable scenarios: subclasses supply run, shutdown, name and type, and execute stores
 * the session ID, clears the shutdown flag, runs this scenario and then each child depth-first
 * with the same context. Results go out through two listener lists: notifyListeners feeds
 * test-result listeners, while notifyScenarioListener feeds status listeners, which receive
 * STOPPING and END messages. Runtime data injected for a node is kept only for properties that the
 * node's command declares, and updateContextWithRuntimeData later copies it into a session
 * context. A command registry must be set before getCommandsMap or injectRuntimeData is called.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.util.resource.Constants;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Abstract class to implemented by the Bayesian and dummy scenarios
 *
 */
public abstract class Scenario {

    private static final Log m_log = LogFactory.getLog(Scenario.class);
    protected TestCommandRegistry testCommandRegistry;
    protected TestScenarioResult testScenarioResult;
    protected ScenarioGoal scenarioGoal;
    private BayesianNetwork bayesianNetwork;

    // child scenarios, executed after this one
    private List<Scenario> scenarios = new ArrayList<Scenario>();

    // listens on the test results
    List<TestScenarioListener> listeners = new ArrayList();

    // listens on the status of the scenario (it can be only the scenario manager)
    List<TestScenarioListener> scenarioListeners = new ArrayList();
    /**
     * Filled lazily by getCommandsMap(); until then it stays null, so read it through
     * getCommandsMap().
     */
    Map<String, TestCommand> commandsMap = null;

    /**
     * Read and written only through the synchronized accessors; execute resets it to false before
     * each run.
     */
    protected boolean shutdown = false;
    /**
     * Stays -1 until execute stores the session ID; it is used only to tag log messages.
     */
    private Long scenarioID = -1L;

    /**
     * Node name to a JSON object holding a seconds timestamp and the raw data; the latest result
     * for a node replaces the earlier one.
     */
    protected Map<String, Object> rawResults = new ConcurrentHashMap();

    /**
     * Node name to a map of property to value, plus a "time_" + property entry holding the
     * injection time in seconds.
     */
    Map<String, Object> runtimeData = new ConcurrentHashMap();

    public abstract ScenarioType getScenarioType();


    /**
     * Children run in insertion order, each after this scenario's run has returned.
     */
    public void addTestScenario(Scenario scenario) {
        String methodWithParams = "addTestScenario(" + scenario.getName() + ")";
        m_log.debug(methodWithParams);
        scenarios.add(scenario);
    }

    public List<Scenario> getScenarios() {
        return scenarios;
    }

    /**
     * The first call caches what the registry returns, so a registry set after that call is not
     * consulted; it throws RuntimeException if no registry is set yet.
     */
    public Map<String, TestCommand> getCommandsMap() {
        if (commandsMap == null) {
            commandsMap = getTestCommandRegistry().getAllCommands();
        }
        return commandsMap;
    }

    /**
     * Takes both the instance lock and the list lock; notifyListeners iterates under the list
     * lock, so adding a listener waits for any delivery in progress.
     */
    public synchronized void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        String methodWithParams = "addTestScenarioListener(" + testScenarioListener + ")";
        m_log.debug(methodWithParams);
        synchronized (listeners) {
            listeners.add(testScenarioListener);
        }
    }



    public abstract String getName();


    public abstract void run(TestSessionContext testSessionContext);

    /**
     * Runs this scenario and then its child scenarios with the same session context.
     *
     * @param testSessionContext
     */
    public void execute(TestSessionContext testSessionContext) {
        String methodWithParams = "execute(" + this.getName() + ")" + " session ID=" + testSessionContext.getId();
        m_log.debug(methodWithParams);
        // Stored before run so that log lines written during run and the notifications carry this
        // session's ID.
        scenarioID = testSessionContext.getId();

        // Cleared so that a scenario stopped earlier can be started again.
        setShutdownFlag(false);

        // run the scenario
        run(testSessionContext);

        if (scenarios != null) {
           m_log.info(methodWithParams+" add other scenarios") ;
            // Recursion is depth-first: a child's own children all run before the next sibling,
            // and each child stores its own ID and clears its own flag.
            for (Scenario test : scenarios) {
                test.execute(testSessionContext);
            }
        }
    }


    protected void notifyListeners(String node, TestResult r) {


        // A null observed state or state list is logged as an empty string.
        String stateString = "";
        if (r.getObserverState() != null) {
            stateString = r.getObserverState();
        }

        String statesString = "";
        if (r.getObserverStates() != null) {
            statesString = r.getObserverStates().toString();
        }

        String methodWithParams = "notifyListeners(" + scenarioID + ")" + node + "," + r.getName() + ", state: " + stateString + ", states: " + statesString;
        m_log.debug(methodWithParams);

        if (listeners.size() > 0) {
            synchronized (listeners) {
                for (TestScenarioListener testScenarioListener : listeners) {
                    // An exception from one listener is logged and delivery continues to the
                    // remaining listeners.
                    try {
                        testScenarioListener.processTestResult(node, r);
                    } catch (Exception e) {
                        m_log.error(methodWithParams + ": " + e.getMessage());
                    }
                }
            }
        }
    }


    /**
     * Method called form the scenario manager to stop a scenario that is currently running
     */
    public void shutdownAndAwaitTermination() {
        String methodWithParams = "shutdownAndAwaitTermination(" + scenarioID + ")";
        m_log.info(methodWithParams);

        // Status listeners get STOPPING before the subclass's shutdown runs.
        notifyStopping();

        shutdown();
    }

    /**
     * The method has to be call by the scenario if it ends or if it is stopped by the scenario manager
     */
    protected void notifyStopping() {

        // SimpleResult returns its message as both name and observed state, so listeners see the
        // same text through either getter.
        notifyScenarioListener("SCENARIO", new SimpleResult("STOPPING_MESSAGE_TEST_SCENARIO"));

    }

    /**
     * The method has to be call by the scenario if it ends or if it is stopped by the scenario manager
     */
    protected void notifyStopped() {

        notifyScenarioListener("SCENARIO", new SimpleResult("END_MESSAGE_TEST_SCENARIO"));

    }

    abstract public void shutdown();


    protected void notifyScenarioListener(String node, TestResult testResult) {
        String methodWithParams = "notifyScenarioListener(" + scenarioID + ") " + node + ", " + testResult.getName() + " [" + testResult.getObserverState() + "]";
        m_log.debug(methodWithParams);

        // Delivers in list order, which addScenarioListener makes newest first; a failing listener
        // is logged and skipped.
        for (TestScenarioListener scenarioListener : scenarioListeners) {
            try {
                scenarioListener.processTestResult(node, testResult);
            } catch (Exception e) {
                m_log.error(methodWithParams + ": " + e.getMessage());
            }
        }
    }


    /**
     * Result carrying only a status message.
     */
    protected class SimpleResult implements TestResult {

        /**
         * Serves as both the result name and the observed state.
         */
        String message;
        /**
         * Stays true when the one-argument constructor is used.
         */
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
            // With no state list, notifyListeners logs an empty states string for these results.
            return null;
        }

        @Override
        public String getRawData() {
            return null;
        }
    }

    public TestScenarioResult getTestScenarioResult() {
        return testScenarioResult;
    }

    public void setTestScenarioResult(TestScenarioResult testScenarioResult) {
        this.testScenarioResult = testScenarioResult;
    }


    public TestCommandRegistry getTestCommandRegistry() {
        if (testCommandRegistry == null) {
            // Unchecked and without a message; getCommandsMap and injectRuntimeData fail through
            // it when no registry has been set.
            throw new RuntimeException();
        } else {
            return testCommandRegistry;
        }
    }

    public void setTestCommandRegistry(TestCommandRegistry testCommandRegistry) {
        this.testCommandRegistry = testCommandRegistry;
    }

    public ScenarioGoal getScenarioGoal() {
        return scenarioGoal;
    }


    /**
     * Stores the raw data of a result, with a timestamp in seconds, under the node name.
     *
     * @param node
     * @param r
     */
    protected void updateRawResultsMap(String node, TestResult r) {
        m_log.debug("updateContextWithResult(" + scenarioID + "), node= " + node + " , result name=" + r.getName()
                + ", observed state= " + r.getObserverState() + ", raw data= " + r.getRawData());
        JSONObject obj = new JSONObject();
        // Integer division truncates to whole seconds: 1,234,567 ms is stored as 1234.
        obj.put(Constants.time, System.currentTimeMillis() / 1000);
        obj.put(Constants.rawData, r.getRawData());
        rawResults.put(node, obj);
    }


    public Map<String, Object> getRawResults() {
        return rawResults;
    }


    /**
     * Synchronized so that a flag set by shutdown on another thread is visible to the thread
     * running the scenario.
     */
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public synchronized void setShutdownFlag(boolean flag) {
        m_log.info("setShutdownFlag(" + scenarioID + ") " + "[" + flag + "]");
        shutdown = flag;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
    }

    public void addScenarioListener(TestScenarioListener testScenarioListener) {
        // Inserted at index 0, so the most recently added listener is notified first.
        scenarioListeners.add(0, testScenarioListener);
    }

    public boolean injectRuntimeData(String node, String property, Object object) {
        //  runtime data-> Map<nodeName, Map<Property, Object>>;

        m_log.debug("injectRuntimeData(" + scenarioID + "), " + node + "," + property + "," + object.toString() + ")");

        // check if the data is defined
        TestCommand testCommand = getCommandsMap().get(node);
        // An unknown node, or a command with no runtime properties, gives null and falls through
        // to the rejection branch.
        String[] runtimeProperties = testCommand == null ? null : testCommand.getRuntimeProperties();
        // Example: a command declaring {"a", "b"} accepts property "a" and returns true, while "c"
        // is logged as a warning and returns false.
        if (runtimeProperties != null && Arrays.asList(runtimeProperties).contains(property)) {
            // created atomically the first time, so concurrent injections for the node share one map
            Map<String, Object> map = (Map<String, Object>) runtimeData.computeIfAbsent(node, k -> new ConcurrentHashMap());
            map.put(property, object);
            // updating time
            map.put("time_" + property, System.currentTimeMillis() / 1000);
            runtimeData.put(node, map);
            return true;
        } else {

            String errorMessage="runtime property: " + property + " not defined for the node " + node;
            m_log.warn(errorMessage) ;
            return false ;
        }
    }

    public void updateContextWithRuntimeData(TestSessionContext tContext, String node) {
        m_log.debug("updateContextWithRuntimeData(" + scenarioID + ") " + node);

        // Nothing is copied for a node that has had no accepted injection.
        Map<String, Object> map = (Map<String, Object>) runtimeData.get(node);
        if (map == null) {
            m_log.debug("nothing to update with runtime data");
            return;
        }

        // Keys become attribute names as they stand, without the node name, so the "time_"
        // timestamps are copied along with the values.
        for (Object key : map.keySet()) {
            m_log.debug("update runtime data " + key);
            tContext.setAttribute((String) key, map.get(key));
        }
    }

}
