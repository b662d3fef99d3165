/*
 * Watches a scenario on its own loop, waking every half of the scenario's test frequency. It stops
 * the scenario through shutdownAndAwaitTermination when the shutdown flag is set. For goals that
 * are not always on, it also stops the scenario once the result reports the condition met. For
 * always-on goals it never stops on the condition; it notifies listeners with the target node's
 * result instead.
 */
package com.ai.bayes.scenario;

class ConditionMonitor implements Runnable {
    final String logPrefix;
    final TestScenario scenario;

    ConditionMonitor (TestScenario scenario, String logPrefix) {
        this.scenario = scenario;
        this.logPrefix = logPrefix;
    }
    @Override
    public void run() {
      while (true) {
         if (scenario.isShutdown()) {
             TestScenario.getLog().info(logPrefix + " shutting down the test");
             scenario.shutdownAndAwaitTermination();
             break;
         }
         // not always on launch
         if (!scenario.getTestScenarioGoal().isAlwaysOn()) {
             // break if condition is met for the node
             // TestResult encapsulates the condition eval result
             if (scenario.getTestScenarioResult().isConditionMet()) {
                 TestScenario.getLog().info(logPrefix + " shutting down the test, condition is reached and it is not"
                         + " always on test");
                 scenario.shutdownAndAwaitTermination();
                 break;
             }
         } else {
             TestScenario.getLog().debug(logPrefix + " check if condition is reached for " + scenario.getName() + ":" +
                     scenario.getTestScenarioGoal().getTargetNode());
             // check if condition is reached and if it is - notify all the listeners
             if (scenario.getTestScenarioResult().isScenarioDefined()) {
                 TestScenario.getLog().info(logPrefix + " condition is reached: " + scenario.getName());
                 // Fires on every wake-up while isScenarioDefined stays true, not only the first
                 // time.
                 scenario.notifyListeners(scenario.getTestScenarioGoal().getTargetNode(), scenario.getTestScenarioResult().getResult(
                         scenario.getTestScenarioGoal().getTargetNode()));
             }

         }
         try {
             // Integer arithmetic. A frequency of 10 s gives 10*1000/2 = 5000 ms, and 1 s gives
             // 500 ms.
             int millis = scenario.testFrequencyInSeconds * 1000/2;
             TestScenario.getLog().debug(logPrefix + " sleeping(" + millis + ") ms");
             Thread.sleep(millis);
         } catch (InterruptedException e) {
             TestScenario.getLog().debug(logPrefix + " " + e.getLocalizedMessage());
             break;
         }
     }
   }
}
