package com.ai.bayes.server.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the one scenario cache of the server and the one set of scenario IDs whose state is
 * broadcast as server-sent events.
 */
public class ScenarioCacheFactory {
	/**
	 * Created when the class loads, so every caller shares the same cache.
	 */
	private static final ScenarioConfigCache m_scenarioCache = new ScenarioConfigCache();
	// REST threads add and remove, the event servlet reads: a concurrent set
	private static final Set<Long> m_broadcastList = ConcurrentHashMap.newKeySet();

	public static ScenarioConfigCache getScenarioCache() {
		return m_scenarioCache;
	}

	/**
	 * Returns the live set: a change made by one caller is seen by all.
	 */
	public static Set<Long> getBroadcastList() {
		return m_broadcastList;
	}
}
