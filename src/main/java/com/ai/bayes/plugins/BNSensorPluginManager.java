package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.scenario.TestCommand;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Finds the sensor and action plug-ins, by name, through java.util.ServiceLoader: on the class
 * path, in the jars of the plug-in directory and at a URI; and configures them for the nodes of a
 * network from their "sensor" property {"name":..,"properties":{..}}.
 */
public class BNSensorPluginManager {
    private static final Log m_log = LogFactory.getLog(BNSensorPluginManager.class);

    private final Map<String, BNSensorPlugin> m_mapSensorPlugs = new ConcurrentHashMap<String, BNSensorPlugin>();
    private final Map<String, BNActionPlugin> m_mapActionPlugs = new ConcurrentHashMap<String, BNActionPlugin>();

    BNSensorPluginManager(String pluginDir) {
        // The class path is loaded first. A directory plug-in with the same name then replaces it,
        // since later puts win.
        load(BNSensorPluginManager.class.getClassLoader());
        // null when the directory is missing or not a directory; only class path plug-ins are
        // loaded then.
        File[] jars = pluginDir == null ? null : new File(pluginDir).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null && jars.length > 0) {
            URL[] urls = new URL[jars.length];
            try {
                for (int i = 0; i < jars.length; i++) {
                    urls[i] = jars[i].toURI().toURL();
                }
            } catch (Exception e) {
                // One jar path that cannot become a URL stops the whole manager from being built.
                throw new RuntimeException(e);
            }
            // The parent loader makes the plug-ins share the same BNSensorPlugin and
            // BNActionPlugin classes, so ServiceLoader accepts them as those types.
            load(new URLClassLoader(urls, BNSensorPluginManager.class.getClassLoader()));
        }
        m_log.info("plug-ins from " + pluginDir + ": sensors " + m_mapSensorPlugs.keySet() + ", actions " + m_mapActionPlugs.keySet());
    }

    private void load(ClassLoader classLoader) {
        // ServiceLoader creates each provider with its no-arg constructor. These instances are
        // only prototypes, kept to look up classes by name.
        for (BNSensorPlugin plugin : ServiceLoader.load(BNSensorPlugin.class, classLoader)) {
            m_mapSensorPlugs.put(plugin.getName(), plugin);
        }
        for (BNActionPlugin plugin : ServiceLoader.load(BNActionPlugin.class, classLoader)) {
            m_mapActionPlugs.put(plugin.getName(), plugin);
        }
    }

    /** Adds the plug-ins of the jar at this URL. */
    public void loadFromURI(String uri) throws Exception {
        // uri must be a valid URL, such as a file: URL of a jar. Plug-ins with names already known
        // replace the old ones.
        load(new URLClassLoader(new URL[]{new URL(uri)}, BNSensorPluginManager.class.getClassLoader()));
    }

    public Map<String, BNSensorPlugin> getMapSensorPlugs() {
        return m_mapSensorPlugs;
    }

    public Map<String, BNActionPlugin> getMapActionPlugs() {
        return m_mapActionPlugs;
    }

    /** A new instance of the named sensor plug-in, or null. */
    public BNSensorPlugin getSensor(String name) {
        // A null or unknown name gives null.
        return newInstance(name == null ? null : m_mapSensorPlugs.get(name));
    }

    /** A new instance of the named action plug-in, or null. */
    public BNActionPlugin getAction(String name) {
        return newInstance(name == null ? null : m_mapActionPlugs.get(name));
    }

    private static <T> T newInstance(T plugin) {
        try {
            // A new instance on every call keeps each node's properties separate. It needs an
            // accessible no-arg constructor; otherwise a RuntimeException is thrown.
            return plugin == null ? null : (T) plugin.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh command for each node with a sensor; nodes whose plug-in is unknown are left out. */
    public Map<String, TestCommand> getAllTests(BayesianNetwork bayesianNetwork) {
        // getTestForNode throws rather than return null, so the map never gets a null value.
        Map<String, TestCommand> map = new ConcurrentHashMap<String, TestCommand>();
        for (String node : bayesianNetwork.getAllNodesWithTests()) {
            try {
                // A failure on one node is logged and that node is left out; the rest still get
                // their commands.
                map.put(node, getTestForNode(bayesianNetwork, node));
            } catch (Exception e) {
                m_log.warn("no command for the node " + node + ": " + e.getMessage());
            }
        }
        return map;
    }

    /** A new instance of the node's sensor plug-in with the node's sensor properties set. */
    public TestCommand getTestForNode(BayesianNetwork bayesianNetwork, String node) throws Exception {
        String sensor = BayesPropertiesUtil.getStringValue(bayesianNetwork.getProperties(node), "sensor");
        // The sensor text must be a JSON object; otherwise this throws ParseException or
        // ClassCastException.
        JSONObject definition = (JSONObject) new JSONParser().parse(sensor);
        BNSensorPlugin plugin = getSensor((String) definition.get("name"));
        if (plugin == null) {
            throw new RuntimeException("sensor plug-in " + definition.get("name") + " not found");
        }
        // Without "properties" the plug-in keeps its own defaults.
        Map<?, ?> properties = (Map<?, ?>) definition.get("properties");
        if (properties != null) {
            for (Map.Entry<?, ?> e : properties.entrySet()) {
                plugin.setProperty(e.getKey().toString(), e.getValue());
            }
        }
        return plugin;
    }
}
