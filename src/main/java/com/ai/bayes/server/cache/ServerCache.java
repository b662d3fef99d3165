package com.ai.bayes.server.cache;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic cache, keeps objects under generated IDs
 */
public abstract class ServerCache {
	private static final Log m_log = LogFactory.getLog(ServerCache.class);
	// last assigned key, every object gets its own ID
	private AtomicLong lastKey;
	
	public ServerCache() {
		lastKey = new AtomicLong(0);
	}

	abstract protected Map getCache();
	abstract protected String getDescription();


	/**
	 * Add object to the cache
	 * Create a new id for this object.
	 * @param value
	 */
	public synchronized Long addToCache(Object value) {
		// IDs start at 1 and are never reused, even after removal.
		Long key = lastKey.incrementAndGet();

		m_log.info("Add to cache " +  getDescription() + " [" + key + "]=" + value.toString());

		// set ID on the object
		try {
			Method method = value.getClass().getMethod("setID", Long.class);
			method.invoke(value, key);
			m_log.debug("new ID set on the object: " + key);
		} catch ( Exception e) {
			m_log.warn(e.getLocalizedMessage());
		}

		getCache().put(key, value);
		return key;
	}

	/**
	 * remove entry from the cache 
	 * @param key
	 * @return
	 */
	public synchronized boolean removeFromCache(Long key) {
		m_log.debug("removeFromCache(" + key + ")");
		// Remove is a separate get then remove, so a missing key gives false with a warning rather
		// than a silent no-op.
		Object obj = getCache().get(key);
		if ( obj == null ) {
			m_log.warn("Remove object from the cache " +  getDescription() + " [" + key + "] not found");
			return false;
		}
		// remove from the map
		m_log.info("Remove object from the cache " +  getDescription() + "[" + key + "] " + obj);
		getCache().remove(key);
		return true;
	}
	


	/**
	 * Warms cash with some initial values.
	 * @param values
	 * @return
	 */
	public synchronized Long warmCache(Collection values) {
		for ( Object obj : values ) {
			addToCache(obj);
		}
		return  getCurrentKey();
	}

	/**
	 * Current key;
	 * @return
	 */
	public synchronized Long getCurrentKey() {
		return lastKey.get();
	}
	

	
	public Object getObject(Long key) {
		return getCache().get(key);
	}

	public synchronized int getSize() {
		return getCache().size();
	}

	/**
	 * Returns the map's live view; iterating it outside the map's own lock is not guarded by this
	 * synchronized method.
	 */
	public synchronized Collection getValues() {
		return getCache().values();
	}


	public synchronized Collection getKeys() {
		return getCache().keySet();
	}
	
	/**
	 * Extracts the set of objects
	 * 
	 * @param startInd
	 * @param stopInd
	 * @return
	 */
	public SortedSet<Object> getObjectsForRange(int startInd, int stopInd) {
		m_log.debug("getScenariosForRange(" + startInd + "," + stopInd + ")");
		int found = 0;
		Long i;
		// create range
		Long maxKey = getCurrentKey();

		SortedSet<Object> set = new TreeSet<Object>();
		
		// A start above the last assigned ID gives an empty set at once.
		if ( maxKey < startInd ) {
			m_log.warn("maxim key [" + maxKey + "] < " + startInd + " , returning empty set");
			return set;
		}
		
		i=new Long(startInd);

		while ((found < stopInd)) {
			if ( i > maxKey )
				break;
			// retrieve object
			Object obj = getObject(i);
			if ( obj != null ) {
				set.add(obj);
				found++;
			}
			i++;
		}
		return set;
	}
}
