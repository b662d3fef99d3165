package com.ai.util.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * The session of one scenario run: its id and the attributes handed to the commands and actions.
 */
public class TestSessionContext {
    private final Long m_id;
    private final Map<String, Object> m_attributes;

    public TestSessionContext(long id) {
        // Each new session starts with its own empty map.
        this(id, new HashMap<String, Object>());
    }

    private TestSessionContext(long id, Map<String, Object> attributes) {
        m_id = id;
        m_attributes = attributes;
    }

    public Long getId() {
        return m_id;
    }

    public synchronized void setAttribute(String key, Object value) {
        // HashMap takes a null value, but getAttribute with a default then treats that key as
        // absent.
        m_attributes.put(key, value);
    }

    public synchronized Object getAttribute(String key) {
        return m_attributes.get(key);
    }

    /** The stored value, or the default when there is none. */
    public synchronized Object getAttribute(String key, Object defaultValue) {
        Object value = m_attributes.get(key);
        return value != null ? value : defaultValue;
    }

    /** Same id, with its own copy of the attributes. */
    public synchronized TestSessionContext cloneContext() {
        // The copy is shallow: the values are shared, but later puts on one context don't show in
        // the other.
        return new TestSessionContext(m_id, new HashMap<String, Object>(m_attributes));
    }
}
