package com.ai.bayes.plugins;

import com.ai.bayes.scenario.RepairAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the action plug-ins: a repair action configured by the properties of its node's
 * "action" entry. Found like BNSensorPlugin, through a
 * META-INF/services/com.ai.bayes.plugins.BNActionPlugin entry; getName() is the name the nodes use.
 */
public abstract class BNActionPlugin implements RepairAction {
    /**
     * ConcurrentHashMap rejects null, so a key or value of null throws NullPointerException.
     */
    protected final Map<String, Object> m_properties = new ConcurrentHashMap<String, Object>();

    /**
     * Replaces any earlier value for the key.
     */
    public void setProperty(String key, Object value) {
        m_properties.put(key, value);
    }

    /** The names of the properties the plug-in reads; never null. */
    public abstract String[] getRequiredProperties();

    public abstract String getDescription();
}
