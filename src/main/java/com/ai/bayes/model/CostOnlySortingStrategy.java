/*
 * Picks the nodes of a Bayesian network that still need observing and orders them with
 * CostOnlyComparator. A node qualifies only if it is not a clone, not explanatory and not skipped.
 * getNextActions returns the whole sorted list and getNextAction returns its first entry. Both
 * rebuild the list on every call and store it in the shared field, so a list returned earlier is
 * replaced by the next call. hasMoreNodesForObservation and hasNextAction re-run the same filter
 * without sorting.
 */
package com.ai.bayes.model;

import com.ai.util.resource.PrintUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CostOnlySortingStrategy implements SortingStrategy {

	private static final Log m_log = LogFactory.getLog(CostOnlySortingStrategy.class);
	
	/**
	 * Holds the list built by the latest getNextActions or getNextAction call; getNextActions
	 * hands out this same list object.
	 */
	private List observableNodes ; 

	 public Collection getNextActions(BayesianNetwork network) {
				
			String methodWithParams ="getNextActions("+network.getBayesNet().getName()+")";
			
			if (m_log.isDebugEnabled()) {
				m_log.debug(methodWithParams);
			}
			
			long startTime =System.currentTimeMillis();
			
			observableNodes= refreshObservationNeeded(network);
			if (observableNodes.size()==0) {
				// With nothing left to observe, callers get an empty list rather than null.
				return new ArrayList();
			}

				CostOnlyComparator cc = new CostOnlyComparator(network);
				
				// sort based on cost only
				Collections.sort(observableNodes,cc);
				
				if (m_log.isDebugEnabled()) {
					m_log.debug(methodWithParams+": duration "+(System.currentTimeMillis()-startTime)+" ms");
					m_log.debug(methodWithParams+": "+PrintUtils.collectionToString(observableNodes));
				}
				return observableNodes;

		}

	public String getNextAction(BayesianNetwork  network) {
		
		String methodWithParams ="getNextAction(...)";
		
		
		
			m_log.debug(methodWithParams);
			observableNodes= refreshObservationNeeded(network);
			
			if (observableNodes.size()==0) {
				// null tells the caller that no node remains to be observed.
				return null;
			}
			CostOnlyComparator cc = new CostOnlyComparator(network);
			
			// sort based on cost only
			Collections.sort(observableNodes,cc);
			
			return observableNodes.size()==0 ? null :(String) observableNodes.get(0);

		
	}
	
	private List refreshObservationNeeded(BayesianNetwork network) {
		
		String methodWithParams="refreshObservationNeeded(...)";
		
		List list=new ArrayList();
		boolean needObservation =false;

		Iterator iterator =network.getAllNodes().iterator();
		// for all nodes
		while (iterator.hasNext()) {
			String node = (String)iterator.next();
			// determine if node is to be observed
			needObservation =!network.isClone(node) && !network.isExplanatory(node) && !network.isSkipped(node);
			if (needObservation) {
				list.add(node);
				m_log.debug(methodWithParams+": node "+node+" will be observed ");
			} else {
				m_log.debug(methodWithParams+": node "+node+" will not be observed ");
				
			}
		}
		return list;
		
	}
	
    public boolean hasMoreNodesForObservation(BayesianNetwork bayesianNetwork) {
		// Runs the filter fresh and leaves observableNodes untouched.
		return !this.refreshObservationNeeded(bayesianNetwork).isEmpty();
	}

	public boolean hasNextAction(BayesianNetwork bayesianNetwork) {
		return hasMoreNodesForObservation(bayesianNetwork);
	}
	
}
