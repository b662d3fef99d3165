package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import javabayes.embayes.data.CategoricalVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Troubleshooting scenario: runs commands one at a time and stops early once the scenario result
 * reports it is finished.
 */
public class BayesTroubleshootingScenario extends Scenario
{
	private static final Log m_log = LogFactory.getLog(BayesTroubleshootingScenario.class);
		
	public String getName()
	{
		return getScenarioType() + ": "+scenarioGoal.getTargetNode();
	}
	
	public ScenarioType getScenarioType()
	{
		return ScenarioType.TROUBLESHOOTING;
	}

	@Override
	public void run(TestSessionContext testSessionContext) 
	{
		final String methodWithParams = "run";
		while(getTestCommandRegistry().hasNextCommand())
		{
			Pair<String, TestCommand> p = getTestCommandRegistry().getNextCommand();
			TestCommand tc = p.snd;
			String node = p.fst;
			
			m_log.debug(methodWithParams + tc.getName());
			testSessionContext.setAttribute("NODE_NAME", node);
			updateContextWithRuntimeData(testSessionContext, node);
			testSessionContext.setAttribute("RAW_DATA", rawResults);
			
			TestResult r;
			try
			{
				r = tc.execute(testSessionContext);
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
				// A thrown command still counts as a failed result for this node, so the scenario
				// result has one entry for every node that was tried.
				r = new SimpleResult(false, errorMessage);
			}
			
			getTestCommandRegistry().removeCommandFromRegistry(node);
			// The result is added after the command is removed, and isFinished is checked only
			// after the add, so the node that met the condition is counted first.
			getTestScenarioResult().addResult(node, r);	
			// stop the scenario if we found observation which met the condition
			if (getTestScenarioResult().isFinished())
			{
				m_log.debug(methodWithParams + " troubleshooting finished, condition is met");
				// Fires a last update for the target node so listeners see its final state before
				// the stop notification.
				notifyListeners(getScenarioGoal().getTargetNode(), getTestScenarioResult().getResult(getScenarioGoal().getTargetNode())); // fire an update event for the target node
				notifyStopped();
				return;
			}
		} // end of while tests to run

		//there is no break because target state wasn't met
		m_log.warn(methodWithParams + " no more tests to execute, condition is not met");
		// Reached when the registry runs out before the condition is met; the stop notification is
		// sent in both cases.
		notifyStopped();
	} // end of run method
	
	@Override
	public void shutdown()
	{
		m_log.info("troubleshooting, nothing to shutdown");
	}
	
	public BayesTroubleshootingScenario(BayesianNetwork ntw, ScenarioGoal scenarioGoal)
	{
		setBayesianNetwork(ntw);
		this.scenarioGoal = scenarioGoal;
		testScenarioResult = new BayesTestScenarioResult(getBayesianNetwork(), scenarioGoal.getTargetNode(), scenarioGoal.getCondition());
	}
		
	/*
	 * Verify method check whether all tests are defined correctly for the network.
	 * It consists of 3 steps:
	 * 1. Verify is condition defined
	 * 2. Verify for all non explanatory variables is a TestCommand defined
	 * 3. Verify if this TestCommand supports all states from the bayesian network
	 * Finally the stop state must be one of the target node states.
	 * */
	public void verify() throws Exception
	{
		final String methodWithParams = "verify(...)";
		m_log.debug(methodWithParams);
		if ((scenarioGoal == null) || (scenarioGoal.getCondition() == null))
		{
			m_log.debug(methodWithParams + ": condition is null");
			throw new Exception("condition is null");
		}
		
		// Only non-explanatory variables need a command; explanatory ones are skipped.
		CategoricalVariable variables[] = getBayesianNetwork().getBayesNet().getVariables();
		for (int i = 0; i < variables.length; i++) 
		{
			CategoricalVariable variable = variables[i];
			if (!getBayesianNetwork().isExplanatory(variable.getName()))//if the variable is not an evidence
			{	
				TestCommand command = testCommandRegistry.findCommandByNodeName(variable.getName());
				if (command == null)
				{
					m_log.debug(methodWithParams + ": no scenario found for " + variable.getName());
					throw new Exception("no scenario was found for " + variable.getName());
				}
				
				String[] actionStates = command.getSupportedStates();
				String[] networkStates = variable.getCategories();
				
				//different number of states
				if (actionStates.length != networkStates.length)
				{
					m_log.debug(methodWithParams + ": states for the scenario " + variable.getName()+ " do not match");
					throw new Exception("states for the scenario " + variable.getName()+ " do not match");
				}
				
				for (int j = 0; j < networkStates.length; j++)
				{
					if (!contains(actionStates, networkStates[j]))
					{
						m_log.debug(methodWithParams + ": states for the scenario " + variable.getName() + " do not match");
						throw new Exception("states for the scenario " + variable.getName() + " do not match");
					}
				}
			} // explanatory var
		} // end of for
		
		// Runs only after every command check passes, so the first error found is the one that is
		// thrown.
		if (!checkStopStateExistence(getBayesianNetwork()))
		{
			throw new Exception("Stop state " + scenarioGoal.getCondition().getStopState() + " is not a supported state");
		}
	}
	
	private boolean checkStopStateExistence(BayesianNetwork net)
	{
		// Throws NullPointerException if the target node is not a variable in the network, since v
		// is not checked.
		CategoricalVariable v = net.getBayesNet().getVariable(scenarioGoal.getTargetNode());
		String[] targetStates = v.getCategories();
		
		for (int i = 0; i < targetStates.length; i++)
		{
			String targetState = targetStates[i];
			if (targetState.equals(scenarioGoal.getCondition().getStopState()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean contains(String[] s, String value)
	{
		for (int i = 0; i < s.length; i++)
		{
			if (s[i].equals(value))
				return true;
		}
		return false;
	}
}
