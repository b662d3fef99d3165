/*
 * Turns a scenario goal's type into the matching scenario, command registries or sorting strategy.
 * getCommandRegistry returns a map keyed by node name: the goal's target node maps to a registry
 * over the input network, then each sub-network node whose URL resolves maps to a registry over
 * its loaded network. Troubleshooting ranks with PrioritySortingStrategy, snapshot and scheduled
 * rank with CostOnlySortingStrategy, and diagnosis uses BayesDiagnosisCommandRegistry. getScenario
 * and getCommandRegistry throw RuntimeException for types they do not handle.
 */
package com.ai.bayes.model;

import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.bayes.scenario.BayesCommandTroubleShootingRegistry;
import com.ai.bayes.scenario.BayesCronScenario;
import com.ai.bayes.scenario.BayesSnapshotScenario;
import com.ai.bayes.scenario.BayesTroubleshootingScenario;
import com.ai.bayes.scenario.BayesianDiagnosisScenario;
import com.ai.bayes.scenario.Scenario;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioInput;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScenarioFactory {

	private static final Log m_log = LogFactory.getLog(ScenarioFactory.class);
	
	/**
	 * Each scenario is built from the input's network and goal; a type other than the four listed
	 * throws.
	 */
	public static Scenario getScenario(ScenarioInput scenarioInput ) {
		if (scenarioInput.getScenarioGoal().getScenarioType().equals(ScenarioType.TROUBLESHOOTING)) {
			return new  BayesTroubleshootingScenario(scenarioInput.getBayesianNetwork(), scenarioInput.getScenarioGoal());
		} 
		else if (scenarioInput.getScenarioGoal().getScenarioType().equals(ScenarioType.SNAPSHOT)) {
			return new BayesSnapshotScenario(scenarioInput.getBayesianNetwork(), scenarioInput.getScenarioGoal());
		} 
		else if (scenarioInput.getScenarioGoal().getScenarioType().equals(ScenarioType.DIAGNOSIS)) {		
			return new BayesianDiagnosisScenario(scenarioInput.getBayesianNetwork(), scenarioInput.getScenarioGoal());
		} else if (scenarioInput.getScenarioGoal().getScenarioType().equals(ScenarioType.SCHEDULED)) {
			return new BayesCronScenario(scenarioInput.getBayesianNetwork(), scenarioInput.getScenarioGoal());
		}
		else {
			throw new RuntimeException("scenario type "+scenarioInput.getScenarioGoal().getScenarioType()+" not supported");
		}
	}
	
	/**
	 * Node names are taken from scenarioInput's network, while URLs are looked up in the
	 * bayesianNetwork argument.
	 */
	public static Map<String,TestCommandRegistry> getCommandRegistry(BayesianNetwork bayesianNetwork,ScenarioGoal scenarioGoal,ScenarioInput scenarioInput) {
	
		String methodWithParams ="getCommandRegistry()";

		
		// A later put under the same node name replaces the earlier registry, for example a
		// sub-network node named like the target node.
		Map<String,TestCommandRegistry> testCommandRegistry =new HashMap();
		
		m_log.debug(methodWithParams);
		
		if (scenarioGoal.getScenarioType().equals(ScenarioType.TROUBLESHOOTING)) {
			m_log.info(methodWithParams+" this is troubleshooting scenario");		
			
		
			
			new PrioritySortingStrategy(scenarioGoal.getTargetNode(), scenarioGoal.getCondition());
		
			// The target node's registry ranks actions toward the goal's target node and
			// condition.
			testCommandRegistry.put(scenarioGoal.getTargetNode(), new BayesCommandTroubleShootingRegistry(new PrioritySortingStrategy(scenarioGoal.getTargetNode(), scenarioGoal.getCondition()),
					                                                                                      scenarioInput.getBayesianNetwork()));						
	
			// TODO: monitor and do not put out info messages 
			for (String node: scenarioInput.getBayesianNetwork().getAllBNNodes()) {
				
				m_log.info(methodWithParams+" try to load BN "+node);
				
				// Nodes without a URL are skipped without a log entry.
				URL bnUrl =bayesianNetwork.getBNUrl(node);
				if (bnUrl !=null) {
					try {				
						BayesianNetwork bn =BayesianNetwork.loadFromURL(bnUrl);
						// Each sub-network is ranked toward its own node name as target, using the
						// goal's condition.
						testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(new PrioritySortingStrategy(node, scenarioGoal.getCondition()), bn));
						m_log.info(methodWithParams+" added testCommandRegistry for the node "+node);
					} catch (Exception e1) {
						// A failed load is logged and that node is left out; the loop continues,
						// so the returned map can be partial.
						m_log.error(methodWithParams+e1.getLocalizedMessage());
					}
				}	
			}
		} 
		else if (scenarioGoal.getScenarioType().equals(ScenarioType.SNAPSHOT)
		      || scenarioGoal.getScenarioType().equals(ScenarioType.SCHEDULED)) {
			m_log.info(methodWithParams+" this is snapshot scenario");		
		       // Cost-only ranking needs no target node or condition, so snapshot and scheduled
		       // share this branch.
		       testCommandRegistry.put(scenarioGoal.getTargetNode(), new BayesCommandTroubleShootingRegistry(new CostOnlySortingStrategy(), scenarioInput.getBayesianNetwork()));						

				// TODO: monitor and do not put out info messages 
				for (String node: scenarioInput.getBayesianNetwork().getAllBNNodes()) {
					
					m_log.info(methodWithParams+" try to load BN "+node);
					
					URL bnUrl =bayesianNetwork.getBNUrl(node);
					if (bnUrl !=null) {
						try {				
							BayesianNetwork bn =BayesianNetwork.loadFromURL(bnUrl);
								testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(new CostOnlySortingStrategy(), bn));
							m_log.info(methodWithParams+" added testCommandRegistry for the node "+node);
						} catch (Exception e1) {
							m_log.error(methodWithParams+e1.getLocalizedMessage());
						}
					}	
				}
		} 
		else if (scenarioGoal.getScenarioType().equals(ScenarioType.DIAGNOSIS)) {
			m_log.info(methodWithParams+" this is a diagnosis scenario");
			// This registry uses the bayesianNetwork argument, not scenarioInput's network as the
			// other branches do.
			testCommandRegistry.put(scenarioGoal.getTargetNode(), new BayesDiagnosisCommandRegistry(bayesianNetwork));
						
			// TODO: monitor and do not put out info messages 
			for (String node: scenarioInput.getBayesianNetwork().getAllBNNodes()) {
				
				m_log.info(methodWithParams+" try to load BN "+node);
				
				URL bnUrl =bayesianNetwork.getBNUrl(node);
				if (bnUrl !=null) {
					try {				
						BayesianNetwork bn =BayesianNetwork.loadFromURL(bnUrl);
							testCommandRegistry.put(node, new BayesDiagnosisCommandRegistry(bn));
						m_log.info(methodWithParams+" added testCommandRegistry for the node "+node);
					} catch (Exception e1) {
						m_log.error(methodWithParams+e1.getLocalizedMessage());
					}
				}	
			}
		} else {
			throw new RuntimeException("not yet supported type"+scenarioGoal.getScenarioType());
		}
		
		return testCommandRegistry;
	
	}
	
	/**
	 * Diagnosis and troubleshooting get priority ranking; every other type falls back to cost-only
	 * ranking instead of throwing.
	 */
	public static SortingStrategy getSortingStrategy(ScenarioType scenarioType,String targetNode, Condition condition) {
		
		SortingStrategy sortingStrategy  ;
		
		if (scenarioType.equals(ScenarioType.DIAGNOSIS) || scenarioType.equals(ScenarioType.TROUBLESHOOTING)) {
			sortingStrategy = new PrioritySortingStrategy(targetNode, condition);
		} else {
			sortingStrategy = new CostOnlySortingStrategy();
		}
		
		return sortingStrategy;
	}
	

}
