/*
 * Runs a scenario's test commands on a cron schedule through its own Quartz scheduler, with this
 * object as the scheduled job. The constructor schedules the job with the goal's cron text, and
 * run stores the session context and starts the scheduler once. Each firing calls execute, which
 * either runs every command of the commands map in parallel or steps through the command registry
 * one command at a time. Successful results update the shared raw results and notify listeners,
 * and shutdown stops the scheduler and reports the scenario as stopped. run must come before any
 * firing, because execute reads the context that run stores.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class BayesCronScenario extends Scenario implements Job {
    private static final Log m_log = LogFactory.getLog(BayesCronScenario.class);
    protected ExecutorService pool;
    SchedulerFactory sf = new StdSchedulerFactory();
    /**
     * Prevents starting the scheduler again when run is called more than once; shutdown resets it.
     */
    boolean cronStarted = false;
    /**
     * Set by run and read by each job firing; the parallel path clones it per command, while the
     * sequential path writes NODE_NAME and RAW_DATA into it directly.
     */
    TestSessionContext testSessionContext;
    Cron cron;

    public BayesCronScenario (BayesianNetwork ntw, ScenarioGoal scenarioGoal) {
        setBayesianNetwork(ntw);
        this.scenarioGoal = scenarioGoal;

        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.skipUpdateCheck" , "true");
        props.setProperty("org.quartz.jobStore.class" , "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.threadPool.class" , "org.quartz.simpl.SimpleThreadPool");
        // A single worker thread means the jobs of this scheduler run one at a time.
        props.setProperty("org.quartz.threadPool.threadCount" , "1");
        // its own scheduler, so stopping this scenario leaves the other scheduled ones running
        props.setProperty("org.quartz.scheduler.instanceName" , "BayesCronScenario-" + UUID.randomUUID());
        try {
            SchedulerFactory schdFact =  new StdSchedulerFactory(props);
            cron = new Cron(schdFact);
            // Any failure while building the scheduler or scheduling the job is only logged, and
            // the constructor still returns normally.
            cron.schedule(this, scenarioGoal.getCronText());
        } catch (Exception e) {
            e.printStackTrace();
            m_log.error(e.getMessage());
        }
    }

    @Override
    public String getName() {
         return getScenarioType() + ": " + scenarioGoal.getTargetNode();
    }

    @Override
    public ScenarioType getScenarioType() {
        return ScenarioType.SCHEDULED;
    }

    @Override
    public void run(TestSessionContext testSessionContext) {
        // The context is stored before the scheduler starts, so the first firing already finds it.
        this.testSessionContext = testSessionContext;
        m_log.info("run");
        if (!cronStarted) {
            try {
                cron.start();
                cronStarted = true;
            } catch (SchedulerException e) {
                e.printStackTrace();
                m_log.error(e.getMessage());
            }
        }
    }

    /**
     * Create a collection of Threads to execute in parallel
     */
    public Collection<Runnable> createPoolOfTestThreads(final TestSessionContext testSessionContext) {
        Long scenarioID = testSessionContext.getId();
        String methodWithParams = "createPoolOfTestThreads(" + scenarioID + ") ";
        m_log.debug(methodWithParams);
        Collection<Runnable> runs = new ArrayList<Runnable>();
        // The RESOURCE attribute is read once from the source context and copied into each clone
        // when present.
        String resource = (String) testSessionContext.getAttribute("RESOURCE");

        for (final Map.Entry<String, TestCommand> entry : getCommandsMap().entrySet()) {
            final String node = entry.getKey();
            final TestCommand testCommand = entry.getValue();
            // Each command gets its own clone of the context, so commands running in parallel do
            // not overwrite each other's NODE_NAME.
            final TestSessionContext tContext = testSessionContext.cloneContext();
            tContext.setAttribute("NODE_NAME", node);
            tContext.setAttribute("BN_NETWORK", getBayesianNetwork());
            if (resource != null)
                tContext.setAttribute("RESOURCE", resource);

            m_log.debug(methodWithParams + " add test command for the node: " + node + ", " + testCommand.getName());
            Runnable runnable = new Runnable() {
                public void run() {
                    TestResult r = null;
                    long startTime = System.currentTimeMillis();
                    try {
                        // Runtime data and raw results are set inside the thread just before the
                        // command runs, so each command sees the raw results as they stand when it
                        // starts.
                        updateContextWithRuntimeData(tContext, node);
                        tContext.setAttribute("RAW_DATA", rawResults);
                        m_log.debug("ID :" + tContext.getId() + " Node["+ node + "], Test[" + testCommand.getName() + "] executing");
                        r = testCommand.execute(tContext);
                        // Only a successful result is used: raw data goes into the shared raw
                        // results, and listeners are told only when the result carries an observed
                        // state or states. A failed result or an exception leaves both untouched,
                        // and the elapsed time is logged either way.
                        if (r.isSuccess()) {
                            if (r.getRawData() != null)
                                updateRawResultsMap(node, r);
                            if ((r.getObserverState() != null) || (r.getObserverStates() != null))
                                notifyListeners(node, r);
                        }
                    }
                    catch (Exception e) {
                        m_log.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    finally {
                        long totalTime = System.currentTimeMillis() - startTime;
                        m_log.info("Total execution time = " + totalTime + "ms, for command " + testCommand.getName());
                    }
                }
            };
            runs.add(runnable);
        }
        return runs;
    }

    @Override
    public void shutdown () {
        // Stopping the scheduler is skipped if it was never built, but listeners are notified of
        // the stop in either case.
        if (cron != null) {
            try {
                cron.shutdown();
                cronStarted = false;
            } catch (SchedulerException e) {
                e.printStackTrace();
                m_log.error(e.getMessage());
            }
        }
        notifyStopped();
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // testSessionContext must already be set by run, the only place the scheduler is started.
        m_log.info("Executed job " + jobExecutionContext.getJobDetail().getKey() + ", for scenario " + testSessionContext.getId());

        String methodWithParams = "execute";
        if (getScenarioGoal().isAllInParallel()) {
            m_log.info(methodWithParams + " execute all in parallel");
            Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext);
            if (poolOfThreads.size() > 0) {
                // One thread per command; a new pool is created on each firing and shut down once
                // its commands are submitted, so its threads end when they finish.
                pool = Executors.newFixedThreadPool(poolOfThreads.size());
                for (final Runnable runnable : poolOfThreads) {
                    pool.execute(runnable);
                }
                pool.shutdown();
            }
        }
        else {
            m_log.info(methodWithParams + " execute all 1by1");
            // Each node is removed from the registry after its command runs, whatever the outcome:
            // success, failure or exception.
            while (getTestCommandRegistry().hasNextCommand()) {
                final Pair<String,TestCommand> testCommandPair = getTestCommandRegistry().getNextCommand();
                TestCommand testCommand = testCommandPair.snd;
                String node = testCommandPair.fst;
                m_log.debug(methodWithParams + testCommand.getName());
                // Unlike the parallel path, the shared context itself is updated; this works here
                // because commands run one after another.
                testSessionContext.setAttribute("NODE_NAME", node);
                updateContextWithRuntimeData(testSessionContext, node);
                testSessionContext.setAttribute("RAW_DATA", rawResults);
                try {
                    TestResult r = testCommand.execute(testSessionContext);
                    if (r.isSuccess()) {
                        if (r.getRawData() != null)
                            updateRawResultsMap(node, r);
                        if ((r.getObserverState() != null) || (r.getObserverStates() != null))
                            notifyListeners(node, r);
                    }
                    else {
                        m_log.warn(methodWithParams + " failed test command " + testCommand.getName());
                    }
                }
                catch(Exception e) {
                    String errorMessage = "Failed to run the test: " + testCommand.getName();
                    m_log.error(errorMessage + ", error: " +e.getLocalizedMessage());
                }
                getTestCommandRegistry().removeCommandFromRegistry(node);
            }
            // Once the loop ends, init refills the registry so that the next firing starts again
            // from the full command set.
            getTestCommandRegistry().init();
        }
    }
}
