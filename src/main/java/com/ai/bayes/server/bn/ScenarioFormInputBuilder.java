/*
 * Collects the parts of a scenario request through chained setters into one ScenarioFormInput,
 * then validates them in build before handing that object out. A network is always required; for
 * diagnosis and troubleshooting types the target and condition must also be set, the target must
 * be a node of the network, and the condition's stop state must be one of that node's states.
 */
package com.ai.bayes.server.bn;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioType;

import java.util.Arrays;
import java.util.List;

public class ScenarioFormInputBuilder {
	private final ScenarioFormInput obj;
	
	/**
	 * Package-private, so only code in this package can create a builder directly.
	 */
	ScenarioFormInputBuilder(){
		this.obj = new ScenarioFormInput();
	}
	
	public ScenarioFormInput build() throws Exception{
		check();
		return this.obj;
	}
	
	public ScenarioFormInputBuilder setName(String name){
		obj.name=name;
		return this;
	}
	
	public ScenarioFormInputBuilder setBayesianNetwork(BayesianNetwork bayesianNetwork){
		obj.bayesianNetwork = bayesianNetwork;
		return this;
	}
	
	public ScenarioFormInputBuilder setCondition(Condition condition){
		obj.condition = condition;
		return this;
	}
	
	public ScenarioFormInputBuilder setTarget(String target){
		obj.target = target;
		return this;
	}
	
	public ScenarioFormInputBuilder setResourceContext(String context){
		obj.resourceContext = context;
		return this;
	}
	
	public ScenarioFormInputBuilder setScenarioType(ScenarioType scenarioType){
		obj.scenarioType = scenarioType;
		return this;
	}
	
	public ScenarioFormInputBuilder setBayesianNetworkURL(String resourceName){
		try {
			// Any failure in the class-path lookup or in loading becomes IllegalArgumentException,
			// which a caller can catch to try loading the network some other way.
			obj.bayesianNetwork = BayesianNetwork.loadFromURL(Thread.currentThread().getContextClassLoader().getResource(resourceName));
		} catch (Exception e) {
			throw new IllegalArgumentException("BN network not defined");
		}
		return this;
	}
	
	private void check() throws Exception{
		if(obj.getBayesianNetwork() == null){
			throw new Exception("BN network not set");
		}else{
		// The scenario type must be set before build, since equals is called on it here; every
		// other type skips the target and condition checks.
		if(obj.getScenarioType().equals(ScenarioType.DIAGNOSIS) ||obj.getScenarioType().equals(ScenarioType.TROUBLESHOOTING) ){
		    if(obj.getBayesianNetwork() == null || obj.getTarget() == null || obj.getCondition() == null){
			    throw new Exception("BN network, target or condition is null");
		    }
		    if(!obj.getBayesianNetwork().getAllNodes().contains(obj.getTarget())){
			    throw new Exception("target node not part of the network");
		    }
		    // Example: if the target's states are ok and fail, a stop state of fail passes and a
		    // stop state of broken throws.
		    List<String> states = Arrays.asList(obj.getBayesianNetwork().getStates(obj.getTarget()));
		    if(!states.contains(obj.getCondition().getStopState())){
			    throw new Exception("Condition state not in target node");
		    }
		}
	}
}
}
