/*
 * Wraps one Bayesian-network scenario and drives it through its life. It holds a ScenarioInput
 * built from a network and a goal. It builds the main Scenario and its node-defined child
 * scenarios on first use, then runs, stops, injects runtime data into, and observes them, always
 * main first and then each child in order. Status goes from CREATED to INITIALIZED when built, and
 * to RUNNING on execute. A status listener then moves it to STOPPING or FINISHED, and every change
 * is pushed to the external ScenarioListeners. Test results reach TestScenarioListeners that
 * propagate the network, fire repair actions and wire raw data between nodes.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.editor.ScenarioListener;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ScenarioConfig implements Comparable {
    private static final Log m_log = LogFactory.getLog(ScenarioConfig.class);
    /**
     * Main scenario, null until initScenario runs; every public entry point that builds on demand
     * tests this through getMainTestScenario().
     */
    private Scenario scenario;
    /**
     * Child scenarios keyed by their goal's target node; two children with the same target node
     * leave only the last one here.
     */
    private Map<String, Scenario> mapChildScenarios = new ConcurrentHashMap<String, Scenario>();
    ScenarioStatus scenarioStatus = ScenarioStatus.CREATED;

    /**
     * Stays -1 only until the constructor copies the session context id; execute later replaces it
     * with the id of whichever context it uses.
     */
    Long ID = -1L;
    String name = "scenario";
    Object resource;
    /**
     * Default context with a random id taken from the least significant bits of a fresh UUID.
     */
    TestSessionContext testSessionContext = new TestSessionContext(UUID.randomUUID().getLeastSignificantBits());
    ScenarioInput scenarioInput;
    /**
     * Read only inside initScenario, so listeners added after the scenario is built never reach
     * it.
     */
    ArrayList<TestScenarioListener> externalTestScenarioListenerList = new ArrayList<TestScenarioListener>();
    /**
     * Notified on every status change, so entries added at any time see later changes.
     */
    ArrayList<ScenarioListener> externalScenarioListenerList = new ArrayList<ScenarioListener>();

    /**
     * Compared with TestResult.getName() by the status listener that execute installs; the
     * result's name, not its state, carries these signals.
     */
    public static final String END_MESSAGE = "END_MESSAGE_TEST_SCENARIO";
    public static final String STOPPING_MESSAGE = "STOPPING_MESSAGE_TEST_SCENARIO";

    public ScenarioConfig(BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal) {
        scenarioInput = new ScenarioInput(bayesianNetwork, scenarioGoal);
        ID = testSessionContext.getId();
    }

    /**
     * The given name is also set on the network itself.
     */
    public ScenarioConfig(String name, BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal) {
        this(bayesianNetwork, scenarioGoal);
        bayesianNetwork.setName(name);
        this.name = name;
    }

    /**
     * The resource can later be replaced by the RESOURCE attribute of a session context in execute
     * or setSessionContext.
     */
    public ScenarioConfig(Object resource, String name, BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal) {
        this(name, bayesianNetwork, scenarioGoal);
        this.resource = resource;
    }

    public BayesianNetwork getBayesianNetwork() {
        return scenarioInput.getBayesianNetwork();
    }

    /**
     * The command registries come first because both the main and the child scenarios pick theirs
     * by their goal's target node. Listener order on the main scenario is propagation (PARENT),
     * then the external listeners, then the action listener. Each child gets a CHILD propagation
     * listener that links the parent network to its own, then an action listener bound to its own
     * network. Status becomes INITIALIZED only after all children are attached.
     */
    private void initScenario() {
        String methodWithParams = formatScenarioID() + "initScenario()";
        m_log.debug(methodWithParams);
        Map<String, TestCommandRegistry> testCommandRegistries = ScenarioFactory.getCommandRegistry(scenarioInput.getBayesianNetwork(), scenarioInput.getScenarioGoal(), scenarioInput);
        scenario = ScenarioFactory.getScenario(scenarioInput);
        scenario.setShutdownFlag(false);
        // A target node with no registry yields null here, leaving the scenario without commands.
        scenario.setTestCommandRegistry(testCommandRegistries.get(scenario.getScenarioGoal().getTargetNode()));
        scenario.addTestScenarioListener(BayesScenarioUtil.createNetworkPropagationListener(scenario.getBayesianNetwork(), scenarioInput.getScenarioGoal(), BayesScenarioUtil.BNType.PARENT));
        for (TestScenarioListener listener : externalTestScenarioListenerList) {
            scenario.addTestScenarioListener(listener);
        }
        attachActionsToScenario(scenario, scenarioInput.getBayesianNetwork());

        List<Scenario> scenarios = BayesScenarioUtil.loadNodeDefinedScenarios(scenario.getBayesianNetwork(), scenarioInput.getScenarioGoal());
        // Clearing keeps the map equal to the list just loaded.
        mapChildScenarios.clear();
        for (Scenario ts : scenarios) {
            m_log.info(methodWithParams + " adding child scenario " + scenario.getName());
            ts.setTestCommandRegistry(testCommandRegistries.get(ts.getScenarioGoal().getTargetNode()));
            ts.addTestScenarioListener(BayesScenarioUtil.createNetworkPropagationListener(scenario.getBayesianNetwork(), ts.getBayesianNetwork(), ts.getScenarioGoal(), BayesScenarioUtil.BNType.CHILD));
            attachActionsToScenario(ts, ts.getBayesianNetwork());
            scenario.addTestScenario(ts);
            mapChildScenarios.put(ts.getScenarioGoal().getTargetNode(), ts);
        }
        scenarioStatus = ScenarioStatus.INITIALIZED;
        updateExternalScenarioListeners();
    }

    /**
     * Each scenario gets its own listener, so repair actions are looked up against the network
     * passed in, not always the main one.
     */
    private void attachActionsToScenario(Scenario scenario, BayesianNetwork bayesianNetwork) {
        String methodWithParams = formatScenarioID() + "attachActionsToScenario(...)";
        m_log.debug(methodWithParams);
        scenario.addTestScenarioListener(new ActionScenarioListener(bayesianNetwork));
    }

    public void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        externalTestScenarioListenerList.add(testScenarioListener);
    }

    public void addScenarioListener(ScenarioListener scenarioListener) {
        externalScenarioListenerList.add(scenarioListener);
    }

    /**
     * Allowed only when the current status offers STOP among its next commands; otherwise it
     * throws and touches nothing. The main scenario shuts down before each child. Status is not
     * changed here; it moves only when the status listener receives STOPPING_MESSAGE or
     * END_MESSAGE.
     */
    public void shutdownAndAwaitTermination() throws Exception {
        String methodWithParams = formatScenarioID() + "shutdownAndAwaitTermination()";
        m_log.info(methodWithParams);
        if (getAvailableNextCommands().contains(ScenarioCommand.STOP)) {
            scenario.shutdownAndAwaitTermination();
            for (Scenario child : scenario.getScenarios()) {
                child.shutdownAndAwaitTermination();
            }
        } else {
            throw new Exception("Not possible to shutdown a scenario in the mode " + scenarioStatus);
        }
    }

    public ScenarioType getScenarioType() {
        return scenarioInput.getScenarioGoal().getScenarioType();
    }

    /**
     * The key is the child's target node name, not the scenario name.
     */
    public Scenario getChildTestScenario(String name) {
        return mapChildScenarios.get(name);
    }

    public void execute(TestSessionContext sessionContext) {
        // RUNNING and STOPPING are refused; any other status is accepted, so a FINISHED scenario
        // can be executed again.
        if (!(scenarioStatus.equals(ScenarioStatus.RUNNING) || scenarioStatus.equals(ScenarioStatus.STOPPING))) {
            // A null argument keeps the current context.
            if (sessionContext != null) {
                // This logs the id of the context being replaced, not of the new one.
                m_log.info("new session context provided " + testSessionContext.getId());
                testSessionContext = sessionContext;
            }

            ID = testSessionContext.getId();
            String message = formatScenarioID() + "execute scenario";
            m_log.info(message);
            // The network goes into the context before the scenario runs, so commands can read it
            // as BN_NETWORK.
            testSessionContext.setAttribute("BN_NETWORK", scenarioInput.getBayesianNetwork());
            // The resource is read back from the context's RESOURCE attribute, with the current
            // value passed along.
            resource = testSessionContext.getAttribute("RESOURCE",resource);
            if (getMainTestScenario() == null) {
                initScenario();
            }

            // Set after initScenario, so on a first run external listeners see INITIALIZED and
            // then RUNNING.
            scenarioStatus = ScenarioStatus.RUNNING;
            updateExternalScenarioListeners();

            // The status listener of a previous execute is dropped, so running the scenario again
            // leaves one listener to react to END and STOPPING messages.
            scenario.scenarioListeners.clear();
            scenario.addScenarioListener(new TestScenarioListener() {
                @Override
                public void processTestResult(String node, TestResult r) {
                    if (r.getName().equals(END_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.FINISHED;
                        // The result can still be null at the end, so fault nodes are logged only
                        // when it exists.
                        if (scenario.getTestScenarioResult() != null) {
                            for (Fault testFault : scenario.getTestScenarioResult().getAllNodesWithFaultResult()) {
                                m_log.info("node that had most likely state different from OK: " + testFault);
                            }
                        }
                        updateExternalScenarioListeners();
                    }
                    if (r.getName().equals(STOPPING_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.STOPPING;
                        updateExternalScenarioListeners();
                    }
                }
            });

            scenario.execute(testSessionContext);
        } else {
            throw new RuntimeException("scenario in the status: " + scenarioStatus.toString() + " can't be executed");
        }
    }

    /**
     * Sends the scenario type and the current status to each external listener, in the order they
     * were added.
     */
    private void updateExternalScenarioListeners() {
        m_log.info("update external scenario listeners with status " + scenarioStatus.toString());
        for (ScenarioListener scenarioListener : externalScenarioListenerList) {
            scenarioListener.updateScenario(getScenarioType(), getScenarioStatus());
        }
    }

    /**
     * Injects the data into every command that declares the given runtime property.
     */
    public void injectRuntimeData(String property, Object object) {
        // Scans the main commands and then each child's; every non-null command whose runtime
        // properties contain the property gets the value. For example, if nodes A and C in the
        // main scenario and D in a child declare "limit", all three receive it. If nothing
        // matched, a warning is logged and no exception is raised.
        m_log.debug(formatScenarioID() + "injectRuntimeData(" + property + "," + object.toString() + ")");
        if (getMainTestScenario() == null) {
            initScenario();
        }
        boolean injected = false;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        for (String node : map.keySet()) {
            if (map.get(node) != null && Arrays.asList(map.get(node).getRuntimeProperties()).contains(property)) {
                getMainTestScenario().injectRuntimeData(node, property, object);
                injected = true;
            }
        }


        for (Scenario tScenario : scenario.getScenarios()) {
            map = tScenario.getCommandsMap();
            for (String node : map.keySet()) {
                if (map.get(node) != null && Arrays.asList(map.get(node).getRuntimeProperties()).contains(property)) {
                    tScenario.injectRuntimeData(node, property, object);
                    injected = true;
                }
            }
        }

        if (!injected) {
            String errorMessage = formatScenarioID() + "failed to inject runtime data " + property + ": " + object.toString();
            m_log.warn(errorMessage);
        }

    }

    /**
     * Injects the data into the commands by setting the node
     * This can be useful to distinguish between commands that can
     * have the same properties; for example passing CN and CN2 as two independent
     * parameters.
     * <p/>
     * If the node is "*", the data is injected into the commands of all nodes.
     */
    public void injectRuntimeData(String node, String property, Object object) {
        // Unlike the one-node form, a node name targets the command of that node in every scenario
        // that has it, so one present in the main scenario and in a child gets the data twice. For
        // "*", the success flag comes from each scenario's own return value; for a named node, the
        // mere presence of a command counts as success.
        m_log.debug(formatScenarioID() + "injectRuntimeData(" + node + "," + property + "," + object.toString() + ")");
        if (getMainTestScenario() == null) {
            initScenario();
        }
        boolean injected = false;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        if ("*".equals(node)) {
            for (String n : map.keySet()) {
                // The non-short-circuit OR makes the injection run for every node even after an
                // earlier one succeeded.
                injected = injected | getMainTestScenario().injectRuntimeData(n, property, object);
            }
        } else {
            if (map.get(node) != null) {
                getMainTestScenario().injectRuntimeData(node, property, object);
                injected = true;
            }
        }

        for (Scenario tScenario : scenario.getScenarios()) {
            map = tScenario.getCommandsMap();

            if ("*".equals(node)) {
                for (String n : map.keySet()) {
                    injected = injected | tScenario.injectRuntimeData(n, property, object);
                }
            } else {
                if (map.get(node) != null) {
                    tScenario.injectRuntimeData(node, property, object);
                    injected = true;
                }
            }
        }

        if (!injected) {
            String errorMessage = formatScenarioID() + "node " + node + " has no runtime property " + property;
            m_log.warn(errorMessage);
        }
    }

    /**
     * returns a list containing the TestResult after the execution of each command
     *
     * @return List<TestResult>
     */
    public List<TestResult> executeAllCommands() {
        // A clone of the config's context is used, so NODE_NAME and BN_NETWORK set per command
        // never reach the config's own context. The same clone serves every command, so later
        // commands see those attributes overwritten, not reset. Main commands run first and then
        // each child's, in map iteration order. Each result goes to that scenario's listeners
        // before it is appended, so data wired by a MappingWiringListener is injected before the
        // next command's context is filled.
        TestSessionContext tContext = testSessionContext.cloneContext();
        ArrayList<TestResult> list = new ArrayList<TestResult>();
        m_log.debug(formatScenarioID() + "executeAllCommands");
        if (getMainTestScenario() == null) {
            initScenario();
        }
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        tContext.setAttribute("BN_NETWORK", getMainTestScenario().getBayesianNetwork());
        for (String node : map.keySet()) {
            // Commands mapped to null are skipped, as in the other paths.
            if (map.get(node) == null) {
                continue;
            }
            tContext.setAttribute("NODE_NAME", node);
            getMainTestScenario().updateContextWithRuntimeData(tContext, node);
            TestResult result = map.get(node).execute(tContext);
            for (TestScenarioListener listener : getMainTestScenario().listeners) {
                listener.processTestResult(node, result);
            }
            list.add(result);
        }
        // run the commands for child networks
        for (Scenario tScenario : scenario.getScenarios()) {
            map = tScenario.getCommandsMap();
            tContext.setAttribute("BN_NETWORK", tScenario.getBayesianNetwork());
            for (String node : map.keySet()) {
                if (map.get(node) == null) {
                    continue;
                }
                tContext.setAttribute("NODE_NAME", node);
                tScenario.updateContextWithRuntimeData(tContext, node);
                TestResult result = map.get(node).execute(tContext);
                for (TestScenarioListener listener : tScenario.listeners) {
                    listener.processTestResult(node, result);
                }
                list.add(result);
            }
        }
        return list;
    }

    /**
     * execute the command of a node
     */
    public TestResult executeCommand(String node) {
        // The main scenario wins when it has a command for the node; otherwise the children are
        // tried in order and the first match runs. BN_NETWORK is switched to each child's network
        // before its check. With no match anywhere, a warning is logged and a RuntimeException is
        // thrown.
        TestSessionContext tContext = testSessionContext.cloneContext();
        m_log.debug(formatScenarioID() + "executeCommand(" + node + ")");
        if (getMainTestScenario() == null) {
            initScenario();
        }
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        tContext.setAttribute("BN_NETWORK", getMainTestScenario().getBayesianNetwork());
        if (map.get(node) != null) {
            tContext.setAttribute("NODE_NAME", node);
            getMainTestScenario().updateContextWithRuntimeData(tContext, node);
            TestResult result = map.get(node).execute(tContext);
            for (TestScenarioListener listener : getMainTestScenario().listeners) {
                listener.processTestResult(node, result);
            }
            return result;
        } else {
            for (Scenario tScenario : scenario.getScenarios()) {
                map = tScenario.getCommandsMap();
                tContext.setAttribute("BN_NETWORK", tScenario.getBayesianNetwork());
                if (map.get(node) != null) {
                    tContext.setAttribute("NODE_NAME", node);
                    tScenario.updateContextWithRuntimeData(tContext, node);
                    TestResult result = map.get(node).execute(tContext);
                    for (TestScenarioListener listener : tScenario.listeners) {
                        listener.processTestResult(node, result);
                    }
                    return result;
                }
            }
        }
        String errorMessage = formatScenarioID() + "node " + node + " has no command defined in the scenario";
        m_log.warn(errorMessage);
        throw new RuntimeException(errorMessage);
    }

    /**
     * Sets an observation for a given node
     */

    public void setObservation(String node, final String state) {
        m_log.debug(formatScenarioID() + "setObservation(" + node + "," + state + ")");
        if (getMainTestScenario() == null) {
            initScenario();
        }
        TestResult testResult = new TestResult() {
            @Override
            public boolean isSuccess() {
                return true;
            }

            @Override
            public String getName() {
                return "Scenario config result";
            }

            @Override
            public String getObserverState() {
                return state;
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
        setObservation(node, testResult);
    }

    /**
     * Every listener of the main scenario and of each child receives the result, whichever network
     * holds the node; each listener decides what to do with it.
     */
    public void setObservation(String node, TestResult testResult) {
        m_log.debug(formatScenarioID() + "setObservation(" + node + "," + testResult + ")");
        if (getMainTestScenario() == null) {
            initScenario();
        }

        for (TestScenarioListener listener : getMainTestScenario().listeners) {
            listener.processTestResult(node, testResult);
        }

        for (Scenario tScenario : scenario.getScenarios()) {
            for (TestScenarioListener listener : tScenario.listeners) {
                listener.processTestResult(node, testResult);
            }
        }
    }

    /**
     * Adds the listener straight to each scenario without building them first, so the scenario
     * must already exist. All copies share the same mapping map. A node1 result in any scenario
     * calls the config-level injectRuntimeData, which reaches node2 in every scenario.
     */
    public void wireRuntimeData(String node1, String node2, Map<String, String> rawMapping) {
        m_log.debug(formatScenarioID() + "wireRuntimeData from(" + node1 + "," + node2 + "," + rawMapping + ")");
        getMainTestScenario().listeners.add(new MappingWiringListener(node1, node2, rawMapping));
        for (Scenario tScenario : scenario.getScenarios()) {
            tScenario.listeners.add(new MappingWiringListener(node1, node2, rawMapping));
        }
    }

    /**
     * The available commands depend only on the current status.
     */
    public synchronized List<ScenarioCommand> getAvailableNextCommands() {
        return ScenarioCommand.getPossibleCommands(scenarioStatus);
    }

    /**
     * Stored on the goal, so it is shared with anything else holding the same ScenarioInput.
     */
    public void setPollingFrequency(int seconds) {
        scenarioInput.getScenarioGoal().setPollingFrequency(seconds);
    }

    public int getTestFrequency() {
        return scenarioInput.getScenarioGoal().getPollingFrequency();
    }

    public String getCron() {
        return scenarioInput.getScenarioGoal().getCronText();
    }

    public void setCron(String cron) {
        scenarioInput.getScenarioGoal().setCronText(cron);
    }

    public void setPollingFixRate(boolean pollingFixRate) {
        scenarioInput.getScenarioGoal().setFixedRate(pollingFixRate);
    }

    public Scenario getMainTestScenario() {
        return scenario;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }


    public Long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }


    /**
     * ID is left as it is; only execute copies the new context's id into it.
     */
    public void setSessionContext(TestSessionContext testSessionContext) {
        this.testSessionContext = testSessionContext;
        resource = testSessionContext.getAttribute("RESOURCE",resource);
    }

    public ScenarioInput getScenarioInput() {
        return scenarioInput;
    }

    /**
     * Orders configs by ID; any argument that is not a ScenarioConfig raises ClassCastException.
     */
    public int compareTo(Object o) {
        ScenarioConfig sc = (ScenarioConfig) o;
        return this.getID().compareTo(sc.getID());
    }


    /**
     * A later execute overwrites this value with the session context's id.
     */
    public void setID(Long ID) {
        m_log.debug("setID: " + ID);
        this.ID = ID;
    }

    @Override
    public String toString() {
        return "ScenarioConfig{" +
                "ID=" + ID + '\'' +
                ", name=" + name +
                ", resource=" + resource +
                ", scenarioInput=" + scenarioInput +
                ", scenarioStatus=" + scenarioStatus +
                '}';
    }

    private String formatScenarioID() {
        return "Scenario[" + getID() + "] ";
    }

    /**
     * returns the map containing the result of the execution
     */
    public Map<String, Object> getMapTestResult() {
        if (scenario == null) {
            return null;
        }
        // we have to clone the results of the main scenario
        Map map = new ConcurrentHashMap<String, Object>(scenario.getRawResults());
        // and to add to them the results of all child scenarios
        for (Scenario childScenario : scenario.getScenarios()) {
            map.putAll(childScenario.getRawResults());
        }
        return map;
    }

    /**
     * Clears every node of the main network, then every node of each child network; the scenario
     * must already be built.
     */
    public void resetAllObservations(){
        BayesianNetwork bayesianNetwork = scenarioInput.getBayesianNetwork();
        Collection<String> nodes = bayesianNetwork.getAllNodes();
        for (String node : nodes) {
            bayesianNetwork.resetObservation(node);
        }
        for (Scenario ts : scenario.getScenarios()) {
            bayesianNetwork = ts.getBayesianNetwork();
            nodes = bayesianNetwork.getAllNodes();
            for (String node : nodes) {
                bayesianNetwork.resetObservation(node);
            }
        }
    }

    public void setAllInParallel(boolean allInParallel) {
       scenarioInput.getScenarioGoal().setAllInParallel(allInParallel);
    }

    /**
     * Counts as success in any status other than INVALID or FAILED, so CREATED or RUNNING also
     * report success.
     */
    protected class ScenarioResult implements TestResult {

        public boolean isSuccess() {
            return !scenarioStatus.equals(ScenarioStatus.INVALID) && !scenarioStatus.equals(ScenarioStatus.FAILED);
        }

        public String getName() {
            return ScenarioConfig.this.getName();
        }

        public String getObserverState() {
            return scenarioStatus.toString();
        }

        public List<Map<String, Number>> getObserverStates() {
            return null;
        }

        public String getRawData() {
            return getMapTestResult().toString();
        }
    }

    /**
     * The node list is captured once at construction, so nodes added to the network later are
     * never scanned.
     */
    private class ActionScenarioListener implements TestScenarioListener {
        ActionRegistry actionRegistry;
        Collection<String> nodes;
        BayesianNetwork bayesianNetwork;

        private ActionScenarioListener(BayesianNetwork bayesianNetwork) {
            this.nodes = bayesianNetwork.getAllNodes();
            actionRegistry = new ActionRegistry(bayesianNetwork);
            this.bayesianNetwork = bayesianNetwork;
        }

        /**
         * Each result triggers a scan of every captured node. A repair action is run for each node
         * whose most likely state and probability map to one, so one result can fire several
         * actions. Each action gets a fresh context carrying the resource, the main scenario's raw
         * results, the triggering state and node, the goal's target node with its most likely
         * state, and the scanned node as ACTION_NODE. Action results are only logged.
         */
        public void processTestResult(String nodeResult, TestResult r) {
            m_log.info(formatScenarioID() + "ProcessTestResult " + nodeResult + "," + r.getName() + "[" + r.getObserverState() + "]");
            // Rebuilds a context from the config's ID when the field has become null.
            if (testSessionContext == null) {
                testSessionContext = new TestSessionContext(getID());
                if (resource != null) {
                    testSessionContext.setAttribute("RESOURCE", resource);
                }
            }
            for (String node : nodes) {
                Pair<String, Double> maxState = bayesianNetwork.getMostLikelyStateAndProbability(node);
                // A node with no most likely state is skipped, and the scan goes on with the later
                // nodes. The warning names the result node, not the missing one.
                if (maxState != null) {
                    RepairAction action = actionRegistry.getRepairAction(node, maxState.fst, maxState.snd);
                    if (action != null) {
                        m_log.info(formatScenarioID() + "Found action " + "(" + action.getName() + ") " + " for the node [" + node + "]" + ", triggered by " + r.getName() + "[" + r.getObserverState() + "]");
                        TestSessionContext actionContext = new TestSessionContext(getID());
                        if (resource != null) {
                            actionContext.setAttribute("RESOURCE", resource);
                        }
                        actionContext.setAttribute("RAW_DATA", scenario.getRawResults());
                        actionContext.setAttribute("NODE_TRIGGERED_STATE", r.getObserverState());
                        actionContext.setAttribute("NODE_NAME", nodeResult);
                        actionContext.setAttribute("TARGET_NODE", getScenarioInput().getScenarioGoal().getTargetNode());
                        actionContext.setAttribute("TARGET_STATE", bayesianNetwork.getMostLikelyState(getScenarioInput().getScenarioGoal().getTargetNode()));
                        actionContext.setAttribute("ACTION_NODE", node);
                        ActionResult res = action.action(actionContext);
                        m_log.debug(formatScenarioID() + "Action " + action + " for scenario " + getName() + " success =" + res.isSuccess());
                    }
                } else {
                    m_log.warn(formatScenarioID() + "node " + nodeResult + " not found in the network");
                    continue;
                }
            }
        }
    }

    private class MappingWiringListener implements TestScenarioListener {
        private final String node1;
        private final String node2;
        private final Map<String, String> rawMapping;

        public MappingWiringListener(String node1, String node2, Map<String, String> rawMapping) {
            this.node1 = node1;
            this.node2 = node2;
            this.rawMapping = rawMapping;
        }

        public void processTestResult(String node, TestResult r) {
            // Only successful results from node1 with raw data are used. Raw data other than a JSON
            // object maps nothing. Parse errors are only logged.
            if (r.isSuccess() && node.equals(node1) && r.getRawData() != null) {
                JSONParser parser = new JSONParser();
                try {
                    Object parsed = parser.parse(r.getRawData());
                    // A parsed array or scalar is replaced by an empty object, so no key matches.
                    JSONObject object = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
                    // For example, mapping {count: limit} with raw data {"count": 3} calls
                    // injectRuntimeData(node2, "limit", 3); keys that are absent or null are
                    // skipped.
                    for (String key : rawMapping.keySet()) {
                        if (object.get(key) != null) {
                            String mappedKey = rawMapping.get(key);
                            Object data = object.get(key);
                            injectRuntimeData(node2, mappedKey, data);
                        }
                    }
                } catch (ParseException e) {
                    m_log.error(formatScenarioID() + e.getMessage());
                }

            }
        }
    }

}
