/*
 * Tests the settings Config in two ways. The first checks that the default polling frequency of 10
 * is replaced by a system property while that property is set, and that the master token is null.
 * The second saves a BIF network into a directory named by a system property, then checks that the
 * file is listed and can be loaded back through a class loader rooted at that directory.
 */
package com.ai.util.resource;

import static org.junit.Assert.*;

import com.ai.bayes.model.BayesianNetwork;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings file, its system property overrides, and the network directory.
 */
public class ConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * System properties are shared by the whole JVM, so both overrides are cleared after each
     * test; otherwise a later test would still see a frequency of 3 or the temporary directory.
     */
    @After
    public void clear() {
        System.clearProperty("pollingFrequency");
        System.clearProperty("networkDirectory");
    }

    @Test
    public void aSystemPropertyOverridesTheSettingsFile() {
        Config config = Config.getInstance();
        assertEquals(10, config.getDefaultPollingFrequency());
        assertNull(config.getMasterToken());
        // The config was fetched before this property was set and still reports 3, so the override
        // is looked up when the value is asked for.
        System.setProperty("pollingFrequency", "3");
        assertEquals(3, config.getDefaultPollingFrequency());
    }

    @Test
    public void aSavedNetworkIsListedAndFoundOnTheClassPath() throws Exception {
        File dir = new File(folder.getRoot(), "networks");
        // Only the temporary root exists, not the networks folder inside it, so for the listing
        // below to pass, saveBifFile must create that folder.
        System.setProperty("networkDirectory", dir.getPath());
        Config config = Config.getInstance();
        String bif = new String(Files.readAllBytes(new File(getClass().getResource("/diag.bif").toURI()).toPath()), "UTF-8");

        config.saveBifFile("saved.bif", bif);

        assertTrue(config.getAllBNNetworks().contains("saved.bif"));
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()})) {
            // The four nodes are those of diag.bif, so getting them back through a class loader
            // over the directory shows the saved text is a complete network.
            assertEquals(4, BayesianNetwork.loadFromURL(loader.getResource("saved.bif")).getAllNodes().size());
        }
    }
}
