package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diagnosis scenario: each command polls over and over on its own thread until shutdown, while a
 * separate thread watches the end condition.
 */
public class BayesianDiagnosisScenario extends Scenario
{	
	private static final Log m_log = LogFactory.getLog(BayesianDiagnosisScenario.class);

	/**
	 * The wait for each of the two shutdown stages, so shutdown blocks for about 2 seconds at
	 * most.
	 */
	private static final long TERMINATION_SECONDS = 1;

	protected ExecutorService pool;
	protected ExecutorService stopService;

	public BayesianDiagnosisScenario(BayesianNetwork bayesianNetwork, ScenarioGoal scenarioGoal)
	{
		setBayesianNetwork(bayesianNetwork);
		this.scenarioGoal = scenarioGoal;

		setTestScenarioResult(new BayesTestScenarioResult(bayesianNetwork, scenarioGoal.getTargetNode(), scenarioGoal.getCondition()));
	}

	/**
	 * Returns the scenario name, syntax is ScenarioType:targetNode
	 */
	public String getName()
	{
		return getScenarioType() + ": " + scenarioGoal.getTargetNode();
	}

	public ScenarioType getScenarioType()
	{
		return ScenarioType.DIAGNOSIS;
	}

	@Override
	public void run(TestSessionContext testSessionContext)
	{	
		m_log.debug("run diagnosis scenario");
		Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext, scenarioGoal.getPollingFrequency());
		if (poolOfThreads.size() > 0)
		{
			pool = Executors.newFixedThreadPool(poolOfThreads.size());
			for (Runnable runnable : poolOfThreads)
			{
				pool.execute(runnable);
			}
		}

		// Starts the watcher even when there are no commands; run returns at once and does not
		// block.
		checkForEndConditionDiagnosis();
	}

	/*
	 * Selection process which selects the tests/charts to be run for this bayesian network
	 */
	private Collection<Runnable> createPoolOfTestThreads(TestSessionContext testSessionContext, int pollingSeconds)
	{
		Long scenarioID = testSessionContext.getId();
		final String methodWithParams = "createPoolOfTestThreads(" + scenarioID + ") ";
		m_log.debug(methodWithParams);

		Collection<Runnable> runs = new ArrayList<Runnable>();

		// get TEST DEFINITION from the context
		String resource = (String)testSessionContext.getAttribute("RESOURCE");

		for (Map.Entry<String, TestCommand> entry : getCommandsMap().entrySet())
		{
			final String node = entry.getKey();
			final TestCommand tc = entry.getValue();
			final TestSessionContext tContext = testSessionContext.cloneContext();
			tContext.setAttribute("NODE_NAME", node);
			tContext.setAttribute("BN_NETWORK", getBayesianNetwork());
			if (resource != null)
				tContext.setAttribute("RESOURCE", resource);

			m_log.debug(methodWithParams + " add test command for the node: " + node + ", " + tc.getName());

			// set the polling period
			final int finalPollingForCommand = getPollingForSensor(tc, pollingSeconds) * 1000; 
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					while (true)
					{
						TestResult r = null;
						long startTime = System.currentTimeMillis();
						long totalTime;
						try
						{
							updateContextWithRuntimeData(tContext, node);
							tContext.setAttribute("RAW_DATA", rawResults);

							m_log.debug("ID :" + tContext.getId() + " Node[" + node + "], Test[" + tc.getName() + "] executing");
							r = tc.execute(tContext);
							if (r.isSuccess())
							{
								if (r.getRawData() != null)
									updateRawResultsMap(node, r);

								if (r.getObserverState() != null || r.getObserverStates() != null)
									notifyListeners(node, r);
							}
						}
						catch (Exception e) 
						{
							m_log.error(e.getLocalizedMessage());
							e.printStackTrace();
						}
						finally 
						{
							totalTime = (System.currentTimeMillis() - startTime);
							m_log.info("Total execution time = " + totalTime + "ms, for command " + tc.getName());
						}

						try
						{
							// The shutdown flag is checked only between runs, so a command in
							// progress finishes its current execute first.
							if (!isShutdown())
							{
								// if it is set to not have fix polling
								// frequency
								// put sleep only of finalPollingForCommand
								// (testFrequency)
								if (!scenarioGoal.isFixedRate())
								{
									m_log.debug(
											"ID: " + tContext.getId() + " Node[" + node + "], Test[" + tc.getName() + "] sleeping(" + finalPollingForCommand + ") ms, not fixed polling rate");
									Thread.sleep(finalPollingForCommand);
								}
								else
								{
									if (totalTime > finalPollingForCommand)
									{
										m_log.warn("Executing time" + totalTime + " > " + finalPollingForCommand + " polling time");
									}
									// adjust the sleep time only to re-run the
									// node in time defined by the testFrequency
									long sleepTime = finalPollingForCommand - (totalTime % finalPollingForCommand);
									m_log.debug("ID: " + tContext.getId() + " Node[" + node + "], Test[" + tc.getName() + "] sleeping(" + sleepTime + ") ms, fixed polling rate");
									Thread.sleep(sleepTime);
								}
							}
							else
							{
								tc.shutdown(tContext);
								m_log.debug(methodWithParams + " shutdown set, exit the test, ID: " + tContext.getId() + " Node[" + node + "], Test[" + tc.getName());
								return;
							}
						}
						catch (InterruptedException ie)
						{
							m_log.debug(methodWithParams + " " + ie.getLocalizedMessage());
							// Interruption during sleep, for example from shutdownNow, ends the
							// task after calling tc.shutdown.
							tc.shutdown(tContext);
							return;
						}
					} // end of while
				} // end of run method
			}; // end of Runnable run
			runs.add(runnable);
		}

		return runs;
	}

	private int getPollingForSensor(TestCommand tc, int pollingSeconds)
	{		
		m_log.info("getPollingForSensor " + tc.getName());
		// set the polling period
		int pollingForCommand = pollingSeconds;
		try
		{
			//gather property from test
			Object polling = tc.getProperty("polling_frequency");
			if (polling != null)
			{
				// A property that is not a number is caught below and the scenario-wide polling
				// value is kept.
				pollingForCommand = Integer.parseInt(polling.toString());
			}
		}
		catch (Exception e)
		{
			m_log.info("polling period node defined in the plug " + tc.getName());
		}

		return pollingForCommand;
	}

	private void checkForEndConditionDiagnosis()
	{
		final String methodWithParams = "checkForEndConditionDiagnosis";
		m_log.debug(methodWithParams);

		stopService = Executors.newSingleThreadExecutor();
		stopService.execute(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					if (isShutdown())
					{
						m_log.info(methodWithParams + " shutting down the test");
						// Stops the polling pool from the watcher thread; the watcher then
						// returns.
						shutdownAndAwaitTermination();
						return;
					}

					if (getScenarioGoal().isAlwaysOn() == false)
					{
						if (getTestScenarioResult().isConditionMet())
						{
							m_log.info(methodWithParams + " shutting down the test, condition is reached and it is not always on test");
							shutdownAndAwaitTermination();
							return;
						}
					}
					else
					{
						m_log.debug(methodWithParams + " check if condition is reached for " + getName() + ":" + getScenarioGoal().getTargetNode());
						// In always-on mode the watcher never stops by itself; it notifies on each
						// check while the scenario is defined, until shutdown or interrupt.
						if (getTestScenarioResult().isScenarioDefined())
						{
							m_log.info(methodWithParams + " condition is reached: " + getName());
							notifyListeners(getScenarioGoal().getTargetNode(), getTestScenarioResult().getResult(getScenarioGoal().getTargetNode())); // fire an update event for the target node
						}
					}

					try
					{
						// Checks twice per polling period. Example: 4 s gives 2000 ms; a 1 s
						// period gives 500 ms.
						int millis = getScenarioGoal().getPollingFrequency() * 1000 / 2; // milliseconds
						m_log.debug(methodWithParams + " sleeping(" + millis + ") ms");
						Thread.sleep(millis);
					}
					catch (InterruptedException ie)
					{
						m_log.debug(methodWithParams + " " + ie.getLocalizedMessage());
						return;
					}
				}
			} // end of run
		}); // end of Runnable run
	}

	public void shutdown()
	{
		String methodWithParams = "shutdown";
		m_log.debug(methodWithParams + " starting....");
		if (stopService != null)
			stopService.shutdownNow();

		if (pool == null)
		{
			m_log.warn(methodWithParams + " nothing to shutdown");
			notifyStopped();
			return;
		}

		// Initiate shutdown, previously submitted tasks are still executed
		pool.shutdown();
		// Set after pool.shutdown; tasks check it after each run to call tc.shutdown and exit.
		// Tasks still sleeping are only ended by the shutdownNow interrupt.
		setShutdownFlag(true);
		// set shutdown flag which is checked before the sleep is invoked
		// run thread will shutdown with its sleep is interrupted

		try
		{
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(TERMINATION_SECONDS, TimeUnit.SECONDS))
			{
				m_log.debug(methodWithParams + " with configured testFrequencyInSeconds: " + getScenarioGoal().getPollingFrequency());
				pool.shutdownNow(); // Cancel currently executing tasks
									// Wait a while for tasks to respond to
									// being cancelled
				if (!pool.awaitTermination(TERMINATION_SECONDS, TimeUnit.SECONDS))
					m_log.error(methodWithParams + " Pool did not terminate");
			}
		}
		catch (InterruptedException ie)
		{
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}

		notifyStopped();
		m_log.info(methodWithParams + " finished");
	}
} // end of class
