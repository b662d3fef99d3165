/*
 * Runs one test command per network node a single time and passes the results to this scenario's
 * rawResults map and its listeners. run picks one of two paths using the goal's all-in-parallel
 * flag. In the parallel path, each entry of the commands map becomes a task with its own cloned
 * context, and the tasks run in a one-shot thread pool. In the sequential path, run drains the
 * command registry using the caller's single context. Both paths end with notifyStopped. shutdown
 * waits for the pool if one was created, then also calls notifyStopped.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesSnapshotScenario extends Scenario
{	
	private static final Log m_log = LogFactory.getLog(BayesSnapshotScenario.class);
	
	/**
	 * Set only in the parallel path of run when at least one command exists; otherwise it stays
	 * null and shutdown skips the wait.
	 */
	protected ExecutorService pool;
	
	public BayesSnapshotScenario(BayesianNetwork ntw, ScenarioGoal scenarioGoal)
	{
		setBayesianNetwork(ntw);
		this.scenarioGoal = scenarioGoal;
	}
	
	/**
	 * Returns the scenario name, 
	 * syntax is ScenarioType:targetNode
	 */
	public String getName()
	{ 
		return getScenarioType() + ": "+scenarioGoal.getTargetNode(); 
	}
	
	public ScenarioType getScenarioType()
	{
		return ScenarioType.SNAPSHOT;
	}

	@Override
	public void run(TestSessionContext testSessionContext) 
	{
		TestResult r;
				
		final String methodWithParams = "run";
		if (scenarioGoal.isAllInParallel())
		{	
			m_log.info(methodWithParams + " execute all in parallel");
			Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext);
			if (poolOfThreads.size() > 0)
			{
				// One thread per command, so every command starts at once; an empty command map
				// creates no pool.
				pool = Executors.newFixedThreadPool(poolOfThreads.size());
				for (Runnable runnable : poolOfThreads)
					pool.execute(runnable);
								
				// shutdown accepts no new tasks but lets the submitted ones finish; run then
				// blocks for at most 10 seconds before notifyStopped, whether or not every task is
				// done.
				pool.shutdown();
				try {
					pool.awaitTermination(10L, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					m_log.error(e.getMessage());
				}
			}
			notifyStopped();
		}
		else
		{
			m_log.info(methodWithParams + " execute all 1by1");
			// run tests synchronically
			while(getTestCommandRegistry().hasNextCommand())
			{
				Pair<String, TestCommand> p = getTestCommandRegistry().getNextCommand();
				TestCommand tc = p.snd;
				String node = p.fst;
				
				m_log.debug(methodWithParams + tc.getName());
				// One context object serves every command in turn, so NODE_NAME and RAW_DATA are
				// overwritten before each execution; RAW_DATA hands the command this scenario's
				// rawResults field.
				testSessionContext.setAttribute("NODE_NAME", node);
				updateContextWithRuntimeData(testSessionContext, node);
				testSessionContext.setAttribute("RAW_DATA", rawResults);
				
				try
				{
					r = tc.execute(testSessionContext);
					// Raw results and listener events come only from successful results; a failed
					// result is just logged, and an exception leaves no result at all.
					if (r.isSuccess())
					{
						if (r.getRawData() != null)
							updateRawResultsMap(node, r);
	
						if (r.getObserverState() != null || r.getObserverStates() != null)
							notifyListeners(node, r);
					}
					else
						m_log.warn(methodWithParams + " failed test command "+tc.getName());			
				}
				catch (Exception e)
				{
					String errorMessage = "Failed to run the test: " + tc.getName();
					m_log.error(errorMessage +", error: "+e.getLocalizedMessage());
				}
				
				// Sits outside the try, so the node's command is removed even when it failed or
				// threw.
				getTestCommandRegistry().removeCommandFromRegistry(node);
			}
			
			notifyStopped();
		}
	}
	
	/*
	 * Selection process which selects the tests/charts to be run for this bayesian network
	 * */
	private Collection<Runnable> createPoolOfTestThreads(TestSessionContext testSessionContext)
	{
		Long scenarioID = testSessionContext.getId();
		final String methodWithParams = "createPoolOfTestThreads(" + scenarioID + ") ";
		m_log.debug(methodWithParams);
        
		Collection<Runnable> runs = new ArrayList<Runnable>();
		
		// get TEST DEFINITION
		String resource = (String)testSessionContext.getAttribute("RESOURCE");
		
		for (Map.Entry<String, TestCommand> entry : getCommandsMap().entrySet())
		{
			final String node = entry.getKey();
			final TestCommand tc = entry.getValue();
			// Each task gets its own clone so concurrent tasks do not overwrite each other's
			// NODE_NAME, but all of them still share rawResults and the listeners through this
			// scenario.
			final TestSessionContext tContext = testSessionContext.cloneContext();
			tContext.setAttribute("NODE_NAME", node);
			tContext.setAttribute("BN_NETWORK", getBayesianNetwork());
			if (resource != null)
				tContext.setAttribute("RESOURCE", resource);
			
			m_log.debug(methodWithParams + " add test command for the node: "+node+", "+tc.getName());
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					TestResult r = null;
					long startTime = System.currentTimeMillis();
					try 
					{
						updateContextWithRuntimeData(tContext, node);
						tContext.setAttribute("RAW_DATA", rawResults);
						
						m_log.debug("ID :"+tContext.getId() + " Node[" + node +"], Test[" + tc.getName() + "] executing");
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
						// The finally block still logs the elapsed time before the task ends.
						return;
					}
					finally
					{
						long totalTime = (System.currentTimeMillis() - startTime);
						m_log.info("Total execution time = " + totalTime + "ms, for command " + tc.getName());
					}
				} // end of run method
			}; // end of Runnable run
			runs.add(runnable);
		}
		
		return runs;
	}

	/*
	 * Called when the test should be stopped
	 * */
	public void shutdown()
	{		
		m_log.info("shutdown");		
		// A null pool means run never started the parallel path, so only notifyStopped runs.
		if (pool != null)
		{
			pool.shutdown();
			try {
				pool.awaitTermination(10L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				m_log.error(e.getMessage());
			}		
		}
		notifyStopped();
	}
}
