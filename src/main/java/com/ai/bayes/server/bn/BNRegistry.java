package com.ai.bayes.server.bn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class BNRegistry {
	// List of bn registries for group definition


	private ConcurrentHashMap<String, ArrayList<String>> definitions;

	public BNRegistry(){
		definitions = new ConcurrentHashMap();
	}

	public void resetAll(){
		definitions.clear();
	}

	/**
	 * Creates the list on first use of a space, then appends; synchronized, so two threads adding
	 * to the same space at once lose no addition.
	 */
	public synchronized void addRegistry(String space,String definition){
		if(definitions.get(space)==null){
			definitions.put(space,new ArrayList<String> ());
		}
		ArrayList<String> list = definitions.get(space);
		list.add(definition);
	}

	/**
	 * Returns the live list, or null for a space that was never added to.
	 */
	public ArrayList<String> getRegistry(String space){
		return definitions.get(space);
	}
	/**
	 * Same as the single-value form but appends every element of d in iteration order.
	 */
	public synchronized void addRegistry(String space, Collection<? extends String> d){
		if(definitions.get(space)==null){
			definitions.put(space,new ArrayList<String> ());
		}
		ArrayList<String> list = definitions.get(space);
		list.addAll(d);
	}

}
