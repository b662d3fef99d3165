/*
 * Runs one test command for one node in an endless polling loop, meant to be driven by its own
 * thread, until the scenario's shutdown flag is seen or the thread is interrupted. Each pass
 * copies the node's injected runtime data and the scenario's raw result map into the shared
 * session context, then executes the command. A successful result's raw data goes back into the
 * scenario, and listeners are notified when the result carries observer state. The runner then
 * sleeps, either a fixed delay or the rest of the polling period. Exceptions from a pass are
 * logged and do not end the loop.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

class CommandRunner implements Runnable {
    final TestSessionContext context;
    final String node;
    final TestCommand testCommand;
    final String logPrefix;
    /**
     * Polling period in milliseconds, passed straight to Thread.sleep.
     */
    final int pollingForCommand;
    final TestScenario scenario;

    CommandRunner(TestScenario scenario, TestSessionContext context, String node, TestCommand command, String logPrefix, int pollingForCommand) {
        this.scenario = scenario;
        this.context = context;
        this.node = node;
        this.testCommand = command;
        this.logPrefix = logPrefix;
        this.pollingForCommand = pollingForCommand;
    }

    @Override
    public void run() {
        while (true) {
            TestResult r = null;
            long startTime = System.currentTimeMillis();
            long totalTime;
            try {
                // before executing any command we need to enrich context with the runtime data
                scenario.updateContextWithRuntimeData(context, node);
                // also update the context with raw data
                context.setAttribute("RAW_DATA", scenario.getRawResults());
                // now execute the command
                TestScenario.getLog().debug("ID :" + context.getId() + " Node[" + node + "], Test[" + testCommand.getName() + "] executing");
                // A null result makes the next line throw NullPointerException, which the catch
                // below logs like any other failure.
                r = testCommand.execute(context);
                if (r.isSuccess()) {
                    if (r.getRawData() != null) {
                        scenario.updateRawResultsMap(node, r);
                    }
                    // notify the listeners only if the result carries an observer state or states
                    if (r.getObserverState() != null || r.getObserverStates() != null) {
                        scenario.notifyListeners(node, r);
                    }
                }
            } catch (Exception e) {
                TestScenario.getLog().error(e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                // report the time
                totalTime = System.currentTimeMillis() - startTime;
                TestScenario.getLog().info("Total execution time = " + totalTime + "ms, for command " + testCommand.getName());
            }

            try {
                // Shutdown is checked only between passes, so a command that is already executing
                // finishes before testCommand.shutdown is called.
                if (!scenario.isShutdown()) {
                    // The mode comes from the scenario's own field, not from its goal.
                    if (!scenario.fixedRate) {
                        TestScenario.getLog().debug("ID: " + context.getId() + " Node[" + node + "], Test[" + testCommand.getName() + "] sleeping(" + pollingForCommand + ") ms, not fixed polling rate");
                        Thread.sleep(pollingForCommand);
                    } else {
                        if (totalTime > pollingForCommand) {
                            TestScenario.getLog().warn("Executing time" + totalTime + " > " + pollingForCommand + " polling time");
                        }
                        // Aligns the next start to the period. With a period of 1000 and totalTime
                        // 250, it sleeps 750. With totalTime 2300, 2300 % 1000 = 300, so it sleeps
                        // 700.
                        long sleepTime = pollingForCommand - totalTime % pollingForCommand;
                        TestScenario.getLog().debug("ID: " + context.getId() + " Node[" + node + "], Test[" + testCommand.getName() + "] sleeping(" + sleepTime + ") ms, fixed polling rate");
                        Thread.sleep(sleepTime);
                    }
                } else {
                    testCommand.shutdown(context);
                    TestScenario.getLog().debug(logPrefix + " shutdown set, exit the test, ID: " + context.getId() + " Node[" + node + "], Test[" + testCommand.getName());
                    break;
                }
            } catch (InterruptedException e) {
                TestScenario.getLog().debug(logPrefix + " " + e.getLocalizedMessage());
                // Interruption ends the loop without calling testCommand.shutdown.
                break;
            }
        }
    }
}
