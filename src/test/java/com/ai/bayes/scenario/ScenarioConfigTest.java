/*
 * Runs each ScenarioType through ScenarioConfig on fresh copies of diag.bif. sensor() attaches
 * StateSensor plug-ins, and config() builds goals that poll with frequency 1 and target
 * P(target=NOK) >= 0.9 unless a test replaces the condition. Diagnosis, always-on, scheduled and
 * child runs go on in the background and are watched through listeners or the shared RUNS and
 * FIRED lists, with waitFor. Snapshot and troubleshooting runs are checked as soon as execute
 * returns. clear empties the static lists before each test.
 */
package com.ai.bayes.scenario;

import static org.junit.Assert.*;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.BayesianNetworkActionWalker;
import com.ai.bayes.model.Condition;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.bayes.plugins.test.RecordingAction;
import com.ai.bayes.plugins.test.StateSensor;
import com.ai.util.resource.TestSessionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * Each scenario type run through ScenarioConfig.execute on diag.bif, with StateSensor and
 * RecordingAction as the plug-ins. Target Device, condition P(Device=NOK) &gt;= 0.9: met by
 * Power=NOK (0.958) or Cable=NOK (0.909), not by Light=OFF (0.769). Troubleshooting order:
 * Light, Cable, Power.
 */
public class ScenarioConfigTest {

    @Before
    public void clear() {
        StateSensor.RUNS.clear();
        RecordingAction.FIRED.clear();
    }

    static BayesianNetwork network() throws Exception {
        return BayesianNetwork.loadFromURL(ScenarioConfigTest.class.getResource("/diag.bif"));
    }

    /**
     * A null state leaves the sensor without a state property, so it can only report runtime data
     * injected under state.
     */
    static void sensor(BayesianNetwork bn, String node, String state) {
        Properties properties = new Properties();
        if (state != null) {
            properties.setProperty("state", state);
        }
        BayesPropertiesUtil.addSensorPlugin(bn, node, "StateSensor", properties);
    }

    static ScenarioConfig config(BayesianNetwork bn, String target, ScenarioType type) {
        // Without a target there is no condition either; operator 0 with NOK means P(target=NOK)
        // of at least 0.9.
        ScenarioGoal goal = new ScenarioGoal(target, target == null ? null : new Condition(0.9, 0, "NOK"), type);
        // A frequency of 1 keeps polling runs short enough for waitFor's ten-second limit.
        goal.setPollingFrequency(1);
        return new ScenarioConfig("test", bn, goal);
    }

    static List<ScenarioStatus> statuses(ScenarioConfig sc) {
        // Copy-on-write because listeners may be called from scenario threads while the test
        // thread reads.
        List<ScenarioStatus> list = new CopyOnWriteArrayList<ScenarioStatus>();
        sc.addScenarioListener((type, status) -> list.add(status));
        return list;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds, then asserts, so a timeout fails on the
        // condition's last value.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void diagnosisPollsUntilTheConditionHoldsAndFiresTheAction() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Power", "NOK");
        sensor(bn, "Light", "OFF");
        BayesPropertiesUtil.addActionPlugin(bn, "Device", "RecordingAction", new Properties(), new String[]{"NOK"});
        ScenarioConfig sc = config(bn, "Device", ScenarioType.DIAGNOSIS);
        // met only with both results: P(Device=NOK | Power=NOK, Light=OFF) = 0.9945
        sc.getScenarioInput().getScenarioGoal().setCondition(new Condition(0.97, 0, "NOK"));
        // The status is CREATED before execute; the listener only sees the changes after it.
        assertEquals(ScenarioStatus.CREATED, sc.getScenarioStatus());
        List<ScenarioStatus> statuses = statuses(sc);

        sc.execute(new TestSessionContext(1));
        // execute returns before the diagnosis ends, hence the wait for FINISHED.
        waitFor(() -> statuses.contains(ScenarioStatus.FINISHED));

        // A diagnosis that meets its condition passes through STOPPING before FINISHED.
        assertEquals(Arrays.asList(ScenarioStatus.INITIALIZED, ScenarioStatus.RUNNING, ScenarioStatus.STOPPING, ScenarioStatus.FINISHED), statuses);
        assertTrue(StateSensor.RUNS.containsAll(Arrays.asList("Power", "Light")));
        assertEquals("NOK", bn.getInferredState("Power"));
        assertEquals("OFF", bn.getInferredState("Light"));
        assertTrue(bn.queryProbabilityValue("Device", "NOK") >= 0.97);
        // Meeting the condition fires Device's action for its NOK state.
        assertTrue(RecordingAction.FIRED.contains("Device"));
        assertTrue(sc.getMapTestResult().containsKey("Power"));
    }

    @Test
    public void alwaysOnDiagnosisReportsTheTargetUntilStoppedAndStartsAgain() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Power", "NOK");
        ScenarioConfig sc = config(bn, "Device", ScenarioType.DIAGNOSIS);
        // Always on: the scenario keeps running after reporting the target and only finishes on
        // shutdown.
        sc.getScenarioInput().getScenarioGoal().setAlwaysOn(true);
        List<String> reported = new CopyOnWriteArrayList<String>();
        // Test listeners also receive the target node, reported as Device=NOK once Power=NOK
        // raises P(Device=NOK) to 0.958.
        sc.addTestScenarioListener((node, r) -> reported.add(node + "=" + r.getObserverState()));

        // The second pass checks that a finished scenario can be executed again.
        for (int run = 0; run < 2; run++) {
            reported.clear();
            sc.execute(null);
            waitFor(() -> reported.contains("Device=NOK"));
            assertEquals(ScenarioStatus.RUNNING, sc.getScenarioStatus());
            sc.shutdownAndAwaitTermination();
            waitFor(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED);
        }
    }

    @Test
    public void troubleshootingStopsOnceTheConditionIsMet() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Cable", "NOK");
        sensor(bn, "Power", "NOK");
        ScenarioConfig sc = config(bn, "Device", ScenarioType.TROUBLESHOOTING);
        List<ScenarioStatus> statuses = statuses(sc);

        // Troubleshooting runs on the calling thread, so the statuses are final when execute
        // returns, with no STOPPING step.
        sc.execute(new TestSessionContext(2));

        assertEquals(Arrays.asList(ScenarioStatus.INITIALIZED, ScenarioStatus.RUNNING, ScenarioStatus.FINISHED), statuses);
        // Light has no plug-in: it goes first, through NoCommand, and fails
        TestResult light = sc.getMainTestScenario().getTestScenarioResult().getResult("Light");
        assertFalse(light.isSuccess());
        assertEquals("NoCommand", light.getName());
        assertFalse(bn.isNodeObserved("Light"));
        // Cable meets the condition, so Power is never run
        assertEquals(Collections.singletonList("Cable"), StateSensor.RUNS);
        // Cable=NOK alone gives P(Device=NOK) = 0.909, just above the 0.9 threshold.
        assertEquals(0.909, bn.queryProbabilityValue("Device", "NOK"), 1e-3);
        assertTrue(sc.getMainTestScenario().getTestScenarioResult().isConditionMet());
    }

    @Test
    public void troubleshootingRunsEveryCommandWhenTheConditionIsNeverMet() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Cable", "OK");
        sensor(bn, "Power", "OK");
        ScenarioConfig sc = config(bn, "Device", ScenarioType.TROUBLESHOOTING);

        // With both sensors reporting OK the condition stays unmet and the run goes through Cable
        // then Power; Light has no plug-in, so it adds nothing to RUNS.
        sc.execute(null);

        assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
        assertEquals(Arrays.asList("Cable", "Power"), StateSensor.RUNS);
        assertFalse(sc.getMainTestScenario().getTestScenarioResult().isConditionMet());
    }

    @Test
    public void snapshotRunsEveryCommandOnceInParallelOrOneByOne() throws Exception {
        // The same checks run with the commands in parallel and one by one; a new network on each
        // pass keeps evidence apart.
        for (boolean parallel : new boolean[]{true, false}) {
            StateSensor.RUNS.clear();
            BayesianNetwork bn = network();
            sensor(bn, "Power", "NOK");
            sensor(bn, "Cable", "OK");
            sensor(bn, "Light", "OFF");
            ScenarioConfig sc = config(bn, null, ScenarioType.SNAPSHOT);
            sc.setAllInParallel(parallel);

            sc.execute(null);

            assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
            // Each command runs exactly once in either mode, but the parallel order is not fixed,
            // hence containsAll.
            assertEquals(3, StateSensor.RUNS.size());
            assertTrue(StateSensor.RUNS.containsAll(Arrays.asList("Power", "Cable", "Light")));
            assertEquals("NOK", bn.getInferredState("Power"));
            assertTrue(bn.isNodeObserved("Cable") && bn.isNodeObserved("Light"));
        }
    }

    @Test
    public void runtimeDataReachesTheCommandsThatDeclareIt() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Power", null);
        ScenarioConfig sc = config(bn, null, ScenarioType.SNAPSHOT);
        // Runtime data under state reaches Power's sensor, which has no state property of its own.
        sc.injectRuntimeData("state", "NOK");

        sc.execute(null);

        assertEquals("NOK", bn.getInferredState("Power"));
        assertTrue(bn.isNodeObserved("Power"));
    }

    @Test
    public void commandsAndObservationsSetFromOutside() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Cable", "NOK");
        sensor(bn, "Light", "OFF");
        BayesPropertiesUtil.addActionPlugin(bn, "Cable", "RecordingAction", new Properties(), new String[]{"NOK"});
        ScenarioConfig sc = config(bn, "Device", ScenarioType.DIAGNOSIS);

        // Evidence set from outside is applied to the network at once.
        sc.setObservation("Power", "NOK");
        assertEquals("NOK", bn.getInferredState("Power"));
        // Running Cable's command sets its observation and, because NOK is its triggering state,
        // fires its action.
        assertEquals("NOK", sc.executeCommand("Cable").getObserverState());
        assertTrue(bn.isNodeObserved("Cable"));
        assertTrue(RecordingAction.FIRED.contains("Cable"));
        // Only Cable and Light have sensors, which gives two results.
        assertEquals(2, sc.executeAllCommands().size());
        assertTrue(bn.isNodeObserved("Light"));

        // Resetting clears every observation and returns the status to INITIALIZED.
        sc.resetAllObservations();
        for (String node : bn.getAllNodes()) {
            assertFalse(bn.isNodeObserved(node));
        }
        assertEquals(ScenarioStatus.INITIALIZED, sc.getScenarioStatus());
    }

    @Test
    public void aChildNetworkRunsAsAChildScenario() throws Exception {
        BayesianNetwork child = network();
        sensor(child, "Light", "OFF");
        File file = File.createTempFile("child", ".json");
        file.deleteOnExit();
        // The child network and its Light sensor are saved as JSON so the parent can load them by
        // URL.
        Files.write(file.toPath(), child.toJSONString().getBytes("UTF-8"));
        BayesianNetwork bn = network();
        // childNetworkURL on Device makes the parent run that network as a child scenario reached
        // through Device.
        BayesPropertiesUtil.addProperty(bn, "Device", "childNetworkURL = " + file.toURI().toURL());
        ScenarioConfig sc = config(bn, "Cable", ScenarioType.DIAGNOSIS);

        sc.execute(null);
        Scenario childScenario = sc.getChildTestScenario("Device");
        // The child's results land in its own network, not in bn.
        waitFor(() -> childScenario.getBayesianNetwork().isNodeObserved("Light"));

        assertEquals("OFF", childScenario.getBayesianNetwork().getInferredState("Light"));
        assertTrue(StateSensor.RUNS.contains("Light"));
        sc.shutdownAndAwaitTermination();
        waitFor(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED);
    }

    @Test
    public void scheduledScenariosStopAndStartIndependently() throws Exception {
        BayesianNetwork bn1 = network();
        sensor(bn1, "Power", "OK");
        BayesianNetwork bn2 = network();
        sensor(bn2, "Cable", "OK");
        ScenarioConfig sc1 = config(bn1, null, ScenarioType.SCHEDULED);
        ScenarioConfig sc2 = config(bn2, null, ScenarioType.SCHEDULED);
        // Both scenarios get the same cron expression yet run on separate schedules.
        sc1.setCron("0/1 * * * * ?");
        sc2.setCron("0/1 * * * * ?");

        sc1.execute(null);
        sc2.execute(null);
        waitFor(() -> StateSensor.RUNS.contains("Power") && StateSensor.RUNS.contains("Cable"));
        waitFor(() -> bn1.isNodeObserved("Power"));
        assertEquals(ScenarioStatus.RUNNING, sc1.getScenarioStatus());

        sc1.shutdownAndAwaitTermination();
        // The status is already FINISHED when shutdownAndAwaitTermination returns.
        assertEquals(ScenarioStatus.FINISHED, sc1.getScenarioStatus());
        // After clearing RUNS only sc2 keeps firing; Power must not appear again.
        StateSensor.RUNS.clear();
        waitFor(() -> StateSensor.RUNS.contains("Cable"));
        assertFalse(StateSensor.RUNS.contains("Power"));

        // A stopped scheduled scenario can be started again.
        sc1.execute(null);
        waitFor(() -> StateSensor.RUNS.contains("Power"));
        sc1.shutdownAndAwaitTermination();
        sc2.shutdownAndAwaitTermination();
        assertEquals(ScenarioStatus.FINISHED, sc2.getScenarioStatus());
    }

    @Test
    public void runtimeDataInjectedFirstIsCheckedAgainstTheCommands() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Power", null);
        // Injection is checked against the commands: Power's StateSensor declares the runtime
        // property state.
        Scenario scenario = new BayesSnapshotScenario(bn, new ScenarioGoal(null, null, ScenarioType.SNAPSHOT));
        scenario.setTestCommandRegistry(new BayesDiagnosisCommandRegistry(bn));
        TestScenario testScenario = new TestScenario() {
            public String getName() { return "test"; }
            public ScenarioType getScenarioType() { return ScenarioType.SNAPSHOT; }
            public void run(TestSessionContext context) { }
            public void shutdown() { }
        };
        testScenario.setTestCommandRegistry(new BayesDiagnosisCommandRegistry(bn));

        assertTrue(scenario.injectRuntimeData("Power", "state", "NOK"));
        assertTrue(testScenario.injectRuntimeData("Power", "state", "NOK"));
        // Light has no command, so the injection is refused.
        assertFalse(testScenario.injectRuntimeData("Light", "state", "NOK"));
    }

    @Test
    public void executeAllCommandsSkipsNodesWithoutACommand() throws Exception {
        ScenarioConfig sc = config(network(), null, ScenarioType.SNAPSHOT);
        // After this call getMainTestScenario is non-null, so its command map can be replaced.
        sc.setObservation("Cable", "OK"); // builds the scenario
        Map<String, TestCommand> commands = new HashMap<String, TestCommand>();
        // A node mapped to null has no command and is skipped.
        commands.put("Light", null);
        commands.put("Power", new StateSensor());
        sc.getMainTestScenario().commandsMap = commands;
        Scenario child = new BayesSnapshotScenario(network(), new ScenarioGoal("Device", null, ScenarioType.SNAPSHOT));
        child.commandsMap = commands;
        sc.getMainTestScenario().addTestScenario(child);

        // The two results are Power's in the main scenario and Power's in the child, which shares
        // the map.
        assertEquals(2, sc.executeAllCommands().size());
    }

    @Test
    public void aClonedGoalKeepsAlwaysOn() {
        ScenarioGoal goal = new ScenarioGoal("Device", null, ScenarioType.DIAGNOSIS);
        // Flipping the default ensures the clone check cannot pass on the default value alone.
        goal.setAlwaysOn(!goal.isAlwaysOn());
        assertEquals(goal.isAlwaysOn(), goal.clone().isAlwaysOn());
    }

    @Test
    public void diagnosisShutdownReleasesASleepingCommand() throws Exception {
        List<String> released = new CopyOnWriteArrayList<String>();
        Scenario scenario = new BayesianDiagnosisScenario(network(), new ScenarioGoal("Device", new Condition(0.9, 0, "NOK"), ScenarioType.DIAGNOSIS));
        scenario.getScenarioGoal().setPollingFrequency(5);
        // This sensor has no state property, so its result never has a state and the condition is
        // never met; only shutdown ends the run, and the override records that call.
        scenario.commandsMap = Collections.singletonMap("Power", new StateSensor() {
            @Override
            public void shutdown(TestSessionContext context) {
                released.add("Power");
            }
        });

        scenario.execute(new TestSessionContext(3));
        waitFor(() -> StateSensor.RUNS.contains("Power"));
        scenario.shutdownAndAwaitTermination();

        // Shutdown reaches the command exactly once.
        assertEquals(Collections.singletonList("Power"), released);
    }

    @Test
    public void parallelScheduledFiringReleasesItsThreads() throws Exception {
        BayesianNetwork bn = network();
        sensor(bn, "Power", "OK");
        ScenarioConfig sc = config(bn, null, ScenarioType.SCHEDULED);
        sc.setCron("0/1 * * * * ?");
        sc.setAllInParallel(true);

        sc.execute(null);
        waitFor(() -> StateSensor.RUNS.contains("Power"));
        BayesCronScenario scenario = (BayesCronScenario) sc.getMainTestScenario();
        // With a schedule and parallel mode, the scenario's pool is expected to terminate after
        // the firing, before shutdown is called.
        waitFor(() -> scenario.pool.isTerminated());
        sc.shutdownAndAwaitTermination();
    }

    @Test
    public void wiredRuntimeDataSkipsAResultWithoutRawData() throws Exception {
        BayesianNetwork bn = network();
        ScenarioConfig sc = config(bn, null, ScenarioType.SNAPSHOT);
        sc.setObservation("Light", "OFF"); // builds the scenario
        // Maps key state of Power's result into Cable's runtime data under key state.
        sc.wireRuntimeData("Power", "Cable", Collections.singletonMap("state", "state"));

        // A result set from outside has no raw data; the wiring skips it and the observation still
        // holds.
        sc.setObservation("Power", "NOK");

        assertEquals("NOK", bn.getInferredState("Power"));
    }

    @Test
    public void theWalkerGivesTheNextNodeToObserve() throws Exception {
        BayesianNetwork bn = network();
        BayesianNetworkActionWalker walker = new BayesianNetworkActionWalker(bn, "Device", new Condition(0.9, 0, "NOK"));
        // Without evidence the walker gives Light, Cable, Power, the same order as
        // PrioritySortingStrategy, and states in their BIF order.
        assertEquals(Arrays.asList("Light", "Cable", "Power"), new ArrayList<String>(walker.getNextActions()));
        assertArrayEquals(new String[]{"ON", "OFF"}, walker.getStates("Light"));

        bn.setObservation("Light", "OFF");
        // Once Light is observed it drops out and Cable leads.
        assertEquals("Cable", walker.getNextAction());
        // without a goal the order is by cost alone, observed nodes included
        assertEquals("Light", new BayesianNetworkActionWalker(bn, null, null).getNextAction());

        bn.setObservation("Cable", "OK");
        bn.setObservation("Power", "OK");
        // With every node that has a test observed, nothing is left.
        assertNull(walker.getNextAction());
    }

    @Test
    public void statusIsReadBackFromItsText() {
        // Lowercase text and toString output both map back to their status.
        assertEquals(ScenarioStatus.RUNNING, ScenarioStatus.getStatus("running"));
        assertEquals(ScenarioStatus.FINISHED, ScenarioStatus.getStatus(ScenarioStatus.FINISHED.toString()));
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownStatusIsRejected() {
        // Text that names no status throws rather than returning null.
        ScenarioStatus.getStatus("DONE");
    }
}
