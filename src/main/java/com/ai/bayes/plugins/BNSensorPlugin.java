package com.ai.bayes.plugins;

import com.ai.bayes.scenario.TestCommand;
import com.ai.util.resource.TestSessionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the sensor plug-ins: a test command configured by the properties of its node's
 * "sensor" entry. A plug-in is found by java.util.ServiceLoader, so it needs a public no-arg
 * constructor and a META-INF/services/com.ai.bayes.plugins.BNSensorPlugin entry; getName() is
 * the name the nodes use.
 */
public abstract class BNSensorPlugin implements TestCommand {
    /**
     * ConcurrentHashMap rejects null, so setting a null value throws NullPointerException.
     */
    protected final Map<String, Object> m_properties = new ConcurrentHashMap<String, Object>();

    public void setProperty(String key, Object value) {
        m_properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        // null for a key that was never set.
        return m_properties.get(key);
    }

    /** The names of the properties the plug-in reads; never null. */
    public abstract String[] getRequiredProperties();

    public abstract String getDescription();

    @Override
    public String[] getRuntimeProperties() {
        // No runtime properties by default.
        return new String[0];
    }

    /**
     * Nothing to release by default.
     */
    @Override
    public void shutdown(TestSessionContext testSessionContext) {
    }
}
