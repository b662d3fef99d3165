/*
 * Tests plug-in discovery and how a network's sensor and action properties become commands.
 * Plug-ins are found through a META-INF/services entry in a jar, either in the plug-in directory
 * or given by URI, and the test builds that jar itself from the compiled JarSensor class. The
 * plug-in directory is a system property read through Config, and BNSensorPluginFactory holds a
 * shared manager. For this reason reset clears the property and reloads the manager after each
 * test, so the jar is not seen later.
 */
package com.ai.bayes.plugins;

import static org.junit.Assert.*;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.test.StateSensor;
import com.ai.bayes.scenario.ActionRegistry;
import com.ai.bayes.scenario.TestCommand;
import com.ai.util.resource.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plug-in discovery (class path, plug-in directory, URI) and the configuration of a network's
 * sensors and actions.
 */
public class BNSensorPluginManagerTest {

    /**
     * A fresh folder for each test, removed afterwards, holds the built jar.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A plug-in listed only in the jar built by the test. */
    public static class JarSensor extends StateSensor {
        @Override
        public String getName() {
            // A name distinct from StateSensor lets the jar's plug-in be told apart.
            return "JarSensor";
        }
    }

    @After
    public void reset() {
        System.clearProperty("pluginDirectory");
        BNSensorPluginFactory.reloadPluginManager(null);
    }

    private File pluginJar(File dir) throws Exception {
        File jar = new File(dir, "jarsensor.jar");
        // The resource path of the nested class, for example
        // com/ai/bayes/plugins/BNSensorPluginManagerTest$JarSensor.class, read from the test class
        // path.
        String clazz = JarSensor.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = getClass().getClassLoader().getResourceAsStream(clazz)) {
            // The service file is named after the plug-in interface and lists one implementation
            // class per line, the layout java.util.ServiceLoader reads.
            out.putNextEntry(new JarEntry("META-INF/services/" + BNSensorPlugin.class.getName()));
            out.write((JarSensor.class.getName() + "\n").getBytes("UTF-8"));
            out.putNextEntry(new JarEntry(clazz));
            in.transferTo(out);
        }
        return jar;
    }

    @Test
    public void pluginsAreFoundInTheJarsOfThePluginDirectory() throws Exception {
        File dir = folder.newFolder("plugins");
        System.setProperty("pluginDirectory", dir.getPath());
        // Before the jar exists JarSensor is unknown, while the class-path plug-ins StateSensor
        // and RecordingAction are still found.
        BNSensorPluginFactory.reloadPluginManager(Config.getInstance().getPluginDirectory());
        assertNull(Config.getInstance().getSensor("JarSensor"));
        assertTrue(Config.getInstance().getAllSensors().contains("StateSensor"));
        assertTrue(Config.getInstance().getAllActions().contains("RecordingAction"));

        pluginJar(dir);
        // The manager must be reloaded to see a jar added after the last load.
        BNSensorPluginFactory.reloadPluginManager(Config.getInstance().getPluginDirectory());

        BNSensorPlugin sensor = Config.getInstance().getSensor("JarSensor");
        assertEquals("JarSensor", sensor.getName());
        // Each getSensor call returns a new instance.
        assertNotSame(sensor, Config.getInstance().getSensor("JarSensor"));
    }

    @Test
    public void loadFromURIAddsThePluginsOfTheJar() throws Exception {
        // A manager built with null lacks JarSensor until loadFromURI adds the jar given as a file
        // URI.
        BNSensorPluginManager manager = new BNSensorPluginManager(null);
        assertFalse(manager.getMapSensorPlugs().containsKey("JarSensor"));
        manager.loadFromURI(pluginJar(folder.getRoot()).toURI().toString());
        assertTrue(manager.getMapSensorPlugs().containsKey("JarSensor"));
    }

    @Test
    public void eachNodeGetsAFreshConfiguredCommand() throws Exception {
        BayesianNetwork bn = BayesianNetwork.loadFromURL(getClass().getResource("/diag.bif"));
        Properties properties = new Properties();
        properties.setProperty("state", "NOK");
        properties.setProperty("polling_frequency", "3");
        BayesPropertiesUtil.addSensorPlugin(bn, "Power", "StateSensor", properties);
        // Cable names a plug-in that nothing provides: getAllTests leaves it out, while
        // getTestForNode throws with the name in its message.
        BayesPropertiesUtil.addSensorPlugin(bn, "Cable", "Unknown", new Properties());
        BNSensorPluginManager manager = BNSensorPluginFactory.getPluginManager();

        Map<String, TestCommand> tests = manager.getAllTests(bn);

        // Only Power gets a command, since Light and Device have no sensor and Cable's is unknown.
        assertEquals(1, tests.size());
        // Node properties are copied onto the command, and with a null context execute falls back
        // to the state property.
        assertEquals("3", tests.get("Power").getProperty("polling_frequency"));
        assertEquals("NOK", tests.get("Power").execute(null).getObserverState());
        // Each call configures a new command instance.
        assertNotSame(tests.get("Power"), manager.getAllTests(bn).get("Power"));
        try {
            manager.getTestForNode(bn, "Cable");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Unknown"));
        }
    }

    @Test
    public void anActionIsGivenForItsTriggeringStatesOnly() throws Exception {
        BayesianNetwork bn = BayesianNetwork.loadFromURL(getClass().getResource("/diag.bif"));
        BayesPropertiesUtil.addActionPlugin(bn, "Device", "RecordingAction", new Properties(), new String[]{"NOK"});
        // Light's action has null triggering states, and it is not given for OFF.
        BayesPropertiesUtil.addActionPlugin(bn, "Light", "RecordingAction", new Properties(), null);
        ActionRegistry registry = new ActionRegistry(bn);

        // NOK triggers Device's action (this overload takes an extra 0.6); OK does not.
        assertEquals("RecordingAction", registry.getRepairAction("Device", "NOK", 0.6).getName());
        assertNull(registry.getRepairAction("Device", "OK"));
        assertNull(registry.getRepairAction("Light", "OFF"));
        // Power has no action at all.
        assertNull(registry.getRepairAction("Power", "NOK"));
    }
}
