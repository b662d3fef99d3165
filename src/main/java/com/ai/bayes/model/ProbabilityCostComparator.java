package com.ai.bayes.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javabayes.embayes.data.CategoricalVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ranks nodes by how likely observing them reaches the stop state of the target node, divided by
 * the node's cost, highest first.
 */
class ProbabilityCostComparator implements Comparator{

	private static final Log m_log = LogFactory.getLog(ProbabilityCostComparator.class.getName());
	
	private BayesianNetwork network ;	
	private Condition condition ; 
	private String targetNode ;
	
	
	// nodes with no influence on target node for stop state	
	private Set<String> nodesWithNoInfluence;

	/**
	 * Constructor
	 * 
	 * @param targetNode
	 * @param condition
	 * @param network
	 */
	public ProbabilityCostComparator(String targetNode, Condition condition,BayesianNetwork network) {
		this.targetNode = targetNode ;
		this.condition = condition ; 
		this.network =network;
		
	}
	
	

    /**
     * Scores are recomputed on every comparison, so a sort costs several network queries per
     * compare; both names must be variables of the network or a RuntimeException stops the sort.
     */
    public int compare(Object o1, Object o2) {
    	
    	String methodWithParams ="compare()";
    
    	double p1=1.0d;
    	double p2=1.0d;

    	String node1 = o1.toString() ; 
    	String node2 = o2.toString() ;
    	
    	if (m_log.isDebugEnabled()) {
			m_log.debug(methodWithParams+": compare nodes "+node1+" and "+node2);	
    	}
    	
    	CategoricalVariable v1 = null ; 
    	CategoricalVariable v2 = null ;    
    	
    	v1 = network.getBayesNet().getVariable(node1);
    	v2 = network.getBayesNet().getVariable(node2);

    	
    	if (v1 !=null && v2 !=null) {
      	  p1 = getMaxProbability(node1);
    	  p2 = getMaxProbability(node2);
    	  
    	  if (m_log.isDebugEnabled()) {
    		  m_log.debug(methodWithParams+" : Computed priorities are "+node1+"["+p1+"]"+node2+"["+p2+"]");
    	  }
 
    	  // add to no influence set for further processing 
    	  if (p1==0) addNodesWithNoInfluence(node1);
    	  if (p2==0) addNodesWithNoInfluence(node2);
    	  
    	  // higher priority means higher probability/ convert descending into ascending
    	  return Double.compare(p2,p1);
    	}
    	// unable to calculate without both nodes
    	else {
    		throw new RuntimeException("Priority Sorting not possible, missing nodes");
    	}	
    		
    }	
    
    /**
     * get the max probability of a node
     * for a stop state of a given conditional node
     * 
     * @param node
     * @return
     */
    private double getMaxProbability(String node) {
    	
    	String methodWithParams="getMaxProbability("+node+")";
    	
    	double cost =1.0 ; 
    	double conditionalProbability = 0.0d;
    	double jointProbability = 0.0d;
    	double probability =0.0d;

    	// get states of the evaluated node
    	String[] supportedStates = null;
    	String state="";
    	int selectedState=0;

    	// get the max probability by simply enumerate all possible values
    	
		supportedStates = network.getStates(node);
		for (int j = 0; j < supportedStates.length; j++) {
           
			state = supportedStates[j];
			
			
			
			// Setting the observation before the query conditions the target on this state; it
			// must be reset before the prior of the state is read, or that query would return the
			// observed value.
			network.setObservation(node, state);
			conditionalProbability = network.queryProbabilityValue(this.targetNode, condition.getStopState());
		
			// get the joint probability
			network.resetObservation(node);
			probability = network.queryProbabilityValue(node, state);
				
			// Joint score is P(target = stop | node = state) times P(node = state); for example
			// 0.8 times 0.5 gives 0.4. The best state over all states is kept.
			probability = probability * conditionalProbability; 
			
			if (m_log.isDebugEnabled()) {
				m_log.debug(methodWithParams+", calculation p("+this.targetNode+"["+condition.getStopState()+"]"+","+node+"["+state+"]) = "+probability);		
			}
			
			if (probability > jointProbability) {
			    jointProbability  = probability ;
			    selectedState = j ; 
			    if (jointProbability ==1) {
			    	// A score of 1 cannot be beaten, so the remaining states are not queried.
			    	break; 
			    }
			}	  	                    
        }
    	// factor in the cost of this node ; this node might introduce a certain cost
    	
    	try { 
    	    cost = network.getCost(node);
    	} catch(Exception e) {
    		// nothing ; cost stays 1.0
    	}
		// For example, a best score of 0.4 with a cost of 2 gives 0.2. If the cost lookup fails,
		// the divisor stays 1.0.
		jointProbability=jointProbability/cost;

    	if (m_log.isDebugEnabled()) {
			m_log.debug(methodWithParams+", returning p("+targetNode+"["+condition.getStopState()+"]"+","+node+"["+supportedStates[selectedState]+"]) = "+jointProbability);		
		}
    	
		return jointProbability ;
    }
    
    private void addNodesWithNoInfluence(String node) {
    	
    	String methodWithParams ="addNodesWithNoInfluence("+node+")";
    	
    	if (this.nodesWithNoInfluence==null) {
    		nodesWithNoInfluence = new HashSet();
    	}
    	
    	if (m_log.isDebugEnabled()) {
			m_log.debug(methodWithParams);
    	}
    	
    	nodesWithNoInfluence.add(node);
    }
    
    public Set getNodesWithNoInfluence() {
    	// Returns null when no zero-score node has been compared yet.
    	return this.nodesWithNoInfluence;
    }

}
