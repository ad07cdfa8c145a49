package com.solrevex.tools;

import com.solrevex.gui.tools.VersionNumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Stores information about SolreVex versions that have been launched.
 *
 */
public enum LastLaunchedVersionInfo {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	private static final File VERSION_FILE;

	private static final boolean FIRST_START;
	private static final boolean VERSION_CHANGED;
	private static final VersionNumber LAST_LAUNCHED_VERSION;
	private static final VersionNumber CURRENT_VERSION;

	static {
		// All values below are computed once at class load, so later calls to
		// writeLastLaunchedVersionNumber don't change them.
		VERSION_FILE = DirectoryService.resolveWorkingDir("lastversion").toFile();

		CURRENT_VERSION = new VersionNumber(PlatformUtilities.getDisplayReleaseVersion());
		LAST_LAUNCHED_VERSION = readLastLaunchedVersionNumber();
		// Also true after an upgrade: last 10.1, current 10.2 gives true, and a downgrade gives
		// false. An unreadable or missing file counts as a first start.
		FIRST_START = LAST_LAUNCHED_VERSION == null || CURRENT_VERSION.isAbove(LAST_LAUNCHED_VERSION);
		// Also true after a downgrade. It is false when no previous version is known.
		VERSION_CHANGED = LAST_LAUNCHED_VERSION != null && !CURRENT_VERSION.equals(LAST_LAUNCHED_VERSION);
	}

	/**
	 * @return if it is detected that this version is started for the first time, or this is more recent than the last
	 * launched version
	 */
	public static boolean isFirstStart() {
		return FIRST_START;
	}

	/**
	 * @return if the last launched version is different to this version and a version was launched before, i.e., this
	 * is not the first start
	 */
	public static boolean isVersionChanged() {
		return VERSION_CHANGED;
	}

	/**
	 * @return the last launched version, might be {@code null} if we couldn't read the version number from the {@link #VERSION_FILE}
	 */
	public static VersionNumber getLastLaunchedVersion() {
		return LAST_LAUNCHED_VERSION;
	}

	/**
	 * @return the current version, read from the {@link PlatformUtilities#getDisplayReleaseVersion}
	 */
	public static VersionNumber getCurrentVersion() {
		return CURRENT_VERSION;
	}

	/**
	 * This writes the given version to the version file.
	 */
	public static void writeLastLaunchedVersionNumber(String version) {
		// Replaces the file content. A write failure is only logged.
		try (FileWriter fw = new FileWriter(VERSION_FILE); PrintWriter out = new PrintWriter(fw)) {
			out.println(version);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING,
					I18N.getMessage(LogService.getRoot().getResourceBundle(),
							"com.solrevex.SolreVex.writing_current_version_error"),
					e);
		}
	}

	/**
	 * @return the last launched version if available, null otherwise
	 */
	private static VersionNumber readLastLaunchedVersionNumber() {
		VersionNumber lastVersionNumber = null;
		// check if version file exists and try to read
		if (VERSION_FILE.exists()) {
			try (BufferedReader in = new BufferedReader(new FileReader(VERSION_FILE))) {
				String versionString = in.readLine();
				// Only the first line is used. An empty file yields null, and an unparsable one is
				// logged and also yields null.
				lastVersionNumber = versionString == null ? null : new VersionNumber(versionString);
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, "com.solrevex.SolreVex.reading_global_version_file_error", e);
			} catch (VersionNumber.VersionNumberException e) {
				LogService.getRoot().log(Level.WARNING, "com.solrevex.SolreVex.parsing_global_version_file_error", e);
			}
		}
		return lastVersionNumber;
	}
}
