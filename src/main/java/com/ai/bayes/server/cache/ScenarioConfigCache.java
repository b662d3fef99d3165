package com.ai.bayes.server.cache;

import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.server.search.LuceneSearch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps scenarios in a TreeMap keyed by the generated ID and mirrors name and resource into the
 * shared Lucene index under that key.
 */
public class ScenarioConfigCache extends ServerCache {
	private static final Log m_log = LogFactory.getLog(ScenarioConfigCache.class);

	// contains scenario configs
	private final Map<Long, ScenarioConfig> mapScenarios=Collections.synchronizedMap(new TreeMap<Long, ScenarioConfig>());

	public static final String SEARCH_SCENARIO_NAME="scenario";
	public static final String SEARCH_RESOURCE_NAME = "resource";
	private static LuceneSearch scenarioSearch = LuceneSearch.getInstance();
	
	public Set<Map.Entry<Long, ScenarioConfig>> getEntrySet(){
		return mapScenarios.entrySet();
	}
	
	@Override
	protected Map getCache() {
		return mapScenarios;
	}

	@Override
	protected String getDescription() {
		return "Scenario config cache";
	}

	
	
	/**
	 * remove entry form the cache and search
	 * @param key
	 * @return
	 */
	public boolean removeFromCacheAndSearch(Long key)  throws Exception {
		// Index entries are matched by the "key(<id>)" prefix written by addEntries, so both
		// fields are cleared before the map entry goes; the index is cleared even when the key is
		// not in the cache.
		scenarioSearch.removeEntryThatStartsWith(SEARCH_SCENARIO_NAME, "key("+key+")");
		scenarioSearch.removeEntryThatStartsWith(SEARCH_RESOURCE_NAME, "key("+key+")");
		return removeFromCache(key);
	}

	/**
	 * add scenario to the cache and search interface
	 * @param scenarioConfig
	 */
	public synchronized Long addScenarioToCache(ScenarioConfig scenarioConfig) {
		m_log.debug("addScenarioToCache: " + scenarioConfig.toString());
		// The key must exist before indexing, because the index entry is stored under it.
		Long key = addToCache(scenarioConfig);
		// add this to the lucene search
		try {
			// A missing resource is indexed as the text "not defined" so the resource field is
			// never null.
			String resource = ( scenarioConfig.getResource() == null ) ? "not defined": scenarioConfig.getResource().toString();
			String [] fields = { SEARCH_SCENARIO_NAME, SEARCH_RESOURCE_NAME };
			String  [] content = { scenarioConfig.getName(), resource };
			scenarioSearch.addEntries(key, fields, content);
		} catch ( Exception e) {
			m_log.error(e.getLocalizedMessage());
		}
		return key;
	}
	
	/**
	 * Extracts the set of scenarios on the name
	 * 
	 * @param field
	 * @param name
	 * @param hits
	 * @return
	 */
	public Set<ScenarioConfig> getObjectsForRange(String field, String name, int hits) {
		m_log.debug("getObjectsForRange(" + field + "," + name + "," + hits + ")");
		// sort on the name of the object
		SortedSet<ScenarioConfig> set = new TreeSet<ScenarioConfig>();
		List<Long> keys = scenarioSearch.getKeysForField(field, name, hits);
		int found = 0;
		for ( Long key: keys ) {
			// The check runs before each add and only stops once found exceeds hits, so up to
			// hits + 1 configs can be returned; for hits 2 that is 3.
			if ( found  > hits ) {
				m_log.debug("skip all further entries");
				break;
			}
			ScenarioConfig sc = (ScenarioConfig)getObject(key);
			if ( sc != null ) {
				set.add( sc );
				found++;
			} else {
				m_log.warn("`object not found for the key: " + key);
			}
		}
		return set;
	}

	
}
