/*
 * Loads the server settings once, on the first getInstance call, and answers every lookup from
 * them. Each lookup checks a Java system property of the same name first and falls back to the
 * file value, so a property set after loading still takes effect. Values are trimmed, and blank
 * ones become null. The directory getters create the directory and end the path with a separator.
 * The network list and saves go through the network directory. The plug-in lookups go to the
 * plug-in manager of BNSensorPluginFactory. The HTTP address can also be set in memory, and that
 * value wins over both sources.
 */
package com.ai.util.resource;

import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.plugins.BNSensorPluginFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings, read from bnserver.properties on the class path; a Java system property of the same
 * name overrides a key, and is looked up on every call.
 */
public class Config {
    private static final Log m_log = LogFactory.getLog(Config.class);
    public static final String SETTINGS_FILE = "bnserver.properties";
    private static Config m_instance;

    private final Properties m_properties = new Properties();
    private String m_httpServerAddress;

    private Config() {
        // When the resource is missing, getResourceAsStream gives null and Properties.load throws.
        // The catch logs this and leaves the properties empty, so from then on only system
        // properties supply values.
        try (InputStream in = Config.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            m_properties.load(in);
        } catch (Exception e) {
            m_log.error("settings file " + SETTINGS_FILE + " not read: " + e);
        }
    }

    /**
     * Synchronized so that callers racing on the first call share a single instance.
     */
    public static synchronized Config getInstance() {
        if (m_instance == null) {
            m_instance = new Config();
        }
        return m_instance;
    }

    private String get(String key) {
        // The file value is only the default. For example, port=8080 in the file with -Dport=9090
        // gives 9090.
        String value = System.getProperty(key, m_properties.getProperty(key));
        // Whitespace is stripped, so " 8080 " gives "8080". An empty or all-blank value counts as
        // unset.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** A directory setting, created when missing and ending with the separator. */
    private String getDirectory(String key) {
        String dir = get(key);
        // The key has to be set, because the value is used directly as a path. The result of
        // mkdirs is not checked.
        new File(dir).mkdirs();
        // Appends the separator only when missing: "nets" becomes "nets/" on Unix, while "nets/"
        // is kept as it is.
        return dir.endsWith("/") || dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public int getPort() {
        // An unset or non-numeric port makes parseInt throw NumberFormatException.
        return Integer.parseInt(get("port"));
    }

    /** In seconds. */
    public int getDefaultPollingFrequency() {
        return Integer.parseInt(get("pollingFrequency"));
    }

    public boolean isDiagnosisAlwaysOnMode() {
        // Only "true", in any letter case, gives true; an unset key gives false.
        return Boolean.parseBoolean(get("alwaysOn"));
    }

    public boolean isPollingFixedRate() {
        return Boolean.parseBoolean(get("pollingFixedRate"));
    }

    public boolean isAllInParallel() {
        return Boolean.parseBoolean(get("allInParallel"));
    }

    public String getCron() {
        return get("cron");
    }

    /** null when no master token is set. */
    public String getMasterToken() {
        return get("masterToken");
    }

    public String getHttpServerAddress() {
        // A value given to setHttpServerAddress wins; setting it back to null brings back the
        // property and file lookup.
        return m_httpServerAddress != null ? m_httpServerAddress : get("httpServerAddress");
    }

    public void setHttpServerAddress(String httpServerAddress) {
        m_httpServerAddress = httpServerAddress;
    }

    public String getPluginURI() {
        return get("pluginURI");
    }

    public String getPluginDirectory() {
        return getDirectory("pluginDirectory");
    }

    public String getBackupDirectory() {
        return getDirectory("backupDirectory");
    }

    public String getNetworkDirectory() {
        return getDirectory("networkDirectory");
    }

    /** The names of the files in the network directory. */
    public Collection<String> getAllBNNetworks() {
        // list() gives null when the path is not a readable directory, and that case becomes an
        // empty list. The names are sorted for a stable order.
        String[] names = new File(getNetworkDirectory()).list();
        List<String> list = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
        Collections.sort(list);
        return list;
    }

    /** Writes a network file into the network directory. */
    public void saveBifFile(String name, String content) throws IOException {
        // Only the last component of the name is kept, so "a/b.bif" is written as b.bif inside the
        // network directory. Files.write replaces an existing file.
        File file = new File(getNetworkDirectory(), new File(name).getName());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        m_log.info("network saved in " + file);
    }

    /** A new instance of the named sensor plug-in, or null. */
    public BNSensorPlugin getSensor(String name) {
        return BNSensorPluginFactory.getPluginManager().getSensor(name);
    }

    /** A new instance of the named action plug-in, or null. */
    public BNActionPlugin getAction(String name) {
        return BNSensorPluginFactory.getPluginManager().getAction(name);
    }

    public Collection<String> getAllSensors() {
        return BNSensorPluginFactory.getPluginManager().getMapSensorPlugs().keySet();
    }

    public Collection<String> getAllActions() {
        return BNSensorPluginFactory.getPluginManager().getMapActionPlugs().keySet();
    }
}
