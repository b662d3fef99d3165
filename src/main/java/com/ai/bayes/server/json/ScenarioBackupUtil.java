package com.ai.bayes.server.json;

import com.ai.bayes.scenario.ScenarioConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves scenarios as a zip with one JSON file per scenario, in the round-trip view of
 * JSONBayesUtil, and reads them back.
 */
public class ScenarioBackupUtil {
	private static final Log m_log = LogFactory.getLog(ScenarioBackupUtil.class);

	/**
	 * Writes all scenarios into a new zip in the given directory.
	 * @param values the scenario configs (a live view of the cache)
	 * @return the zip file
	 */
	public static File backupScenarios(Collection values, File dir) throws Exception {
		// copying takes the cache's lock, so the zip is written from a stable list
		Collection<ScenarioConfig> scenarios = new ArrayList<ScenarioConfig>(values);
		// Named by the current time in milliseconds, e.g. "backup-1700000000000.zip". An existing
		// file of that name is overwritten.
		return writeZip(scenarios, new File(dir, "backup-" + System.currentTimeMillis() + ".zip"));
	}

	/**
	 * Writes one scenario into the zip <dir>/<name>.zip.
	 */
	public static File backupScenario(ScenarioConfig scenarioConfig, String dir, String name) throws Exception {
		// An existing <name>.zip in the directory is overwritten.
		return writeZip(Collections.singletonList(scenarioConfig), new File(dir, name + ".zip"));
	}

	private static File writeZip(Collection<ScenarioConfig> scenarios, File file) throws Exception {
		m_log.info("backup " + scenarios.size() + " scenarios to " + file);
		// The stream is closed even on failure, which also finishes the zip's directory.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (ScenarioConfig scenarioConfig : scenarios) {
				// Entries are named by scenario ID. A second scenario with the same ID makes
				// ZipOutputStream throw a ZipException.
				out.putNextEntry(new ZipEntry(scenarioConfig.getID() + ".json"));
				// false selects the round-trip form that loadScenariosFromZip reads back. UTF-8
				// matches the decoding there.
				out.write(JSONBayesUtil.getScenarioConfigAsJSON(scenarioConfig, false).toJSONString().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Reads the scenarios of a zip written by backupScenarios or backupScenario.
	 */
	public static Collection<ScenarioConfig> loadScenariosFromZip(File file) throws Exception {
		Collection<ScenarioConfig> scenarios = new ArrayList<ScenarioConfig>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
			while (in.getNextEntry() != null) {
				// readAllBytes reads only the current entry. Entry names are ignored, so every
				// entry is parsed as a scenario.
				String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// One unreadable entry aborts the whole load; no partial list is returned.
				scenarios.add(new JSONBayesUtil(json).getScenarioConfig());
			}
		}
		m_log.info("loaded " + scenarios.size() + " scenarios from " + file);
		return scenarios;
	}
}
