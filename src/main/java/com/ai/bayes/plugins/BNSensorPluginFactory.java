package com.ai.bayes.plugins;

import com.ai.util.resource.Config;

/**
 * Holds the one plug-in manager shared by the server, the scenarios and the editor.
 */
public class BNSensorPluginFactory {
    /**
     * Read and written only inside the synchronized methods below.
     */
    private static BNSensorPluginManager m_manager;

    public static BNSensorPluginManager getPluginManager() {
        return getPluginManager(null);
    }

    /** The shared manager, built on first use from pluginDir (null: the configured directory). */
    public static synchronized BNSensorPluginManager getPluginManager(String pluginDir) {
        // pluginDir counts only on the first call. Later calls return the existing manager
        // whatever directory they pass.
        if (m_manager == null) {
            m_manager = new BNSensorPluginManager(pluginDir != null ? pluginDir : Config.getInstance().getPluginDirectory());
        }
        return m_manager;
    }

    /** Rescans the plug-ins of the class path and of the directory. */
    public static synchronized void reloadPluginManager(String pluginDir) {
        // A null directory here scans only the class path; it does not fall back to the configured
        // one. Holders of the old manager keep it.
        m_manager = new BNSensorPluginManager(pluginDir);
    }
}
