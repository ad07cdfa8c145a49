package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Manages the post/pre migration steps for the {@link DirectoryService} and everything related to managing a
 * migration, like creating the appropriate migration lock file.
 * A lock file in the migration source directory indicates that a migration is running; it is removed together with
 * the lock file in the working directory once the migration is done.
 */
enum DirectoryServiceMigrationManager {
	/**
	 * Holder with no constants; it only groups static migration helpers and cannot be
	 * instantiated.
	 */
	;

	static final String LEGACY_STUDIO_SETTINGS_FILE_NAME = "solrevex-studio-settings.cfg";
	private static final String LOCK_FILE = "migration.lock";
	/**
	 * Captured as a group so replacements can reuse the separator style, either backslash or
	 * slash, found in the old path.
	 */
	private static final String FILE_SEPARATOR_REGEX = "(\\\\|/)";

	private static final MigrationStep MIGRATE_REPOSITORIES_XML;
	private static final MigrationStep MIGRATE_STUDIO_SETTINGS_CFG;
	private static final MigrationStep FIX_STUDIO_SETTINGS_MIGRATION_ERROR;
	private static final MigrationStep MOVE_CACERTS_TO_SHARED;
	private static final List<MigrationStep> steps;

	static {
		MIGRATE_REPOSITORIES_XML = new MigrationStep("Migrate repositories.xml", true, () -> {
			try {
				Path repositoriesXml = DirectoryService.resolveWorkingDir("repositories.xml");
				if (Files.exists(repositoriesXml)) {
					String xml = Files.readString(repositoriesXml);
					// $1 reuses the separator matched in the old path
					String newRepoPath = ".AltairSolreVex$1AI Studio$1shared$1repositories";
					// The lazy optional middle part drops any folders between the two names. For
					// example, ".SolreVex/x/y/repositories" becomes ".AltairSolreVex/AI
					// Studio/shared/repositories".
					String regex = "\\.SolreVex" + FILE_SEPARATOR_REGEX + "(.+?" + FILE_SEPARATOR_REGEX + ")?repositories";
					// Every occurrence in the file is rewritten, not just the first.
					xml = xml.replaceAll(regex, newRepoPath);
					Files.writeString(repositoriesXml, xml);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		MIGRATE_STUDIO_SETTINGS_CFG = new MigrationStep("Migrate solrevex-studio-settings.cfg", true, () -> {
			try {
				Path settingsFile = DirectoryService.getStudioSettings();
				Path legacySetting = settingsFile.resolveSibling(LEGACY_STUDIO_SETTINGS_FILE_NAME);
				// A settings file under the new name is never overwritten. If the atomic move
				// fails, the IOException is wrapped below, and runSafe only logs it.
				if (Files.exists(legacySetting) && !Files.exists(settingsFile)) {
					Files.move(legacySetting, settingsFile, StandardCopyOption.ATOMIC_MOVE);
				}
				if (!Files.exists(settingsFile)) {
					return;
				}

				Properties studioSettings = new Properties();
				try (InputStream is = Files.newInputStream(settingsFile)) {
					studioSettings.load(is);
				}
				String pluginLocKey = "solrevex.init.plugins.location";
				String pluginLocProp = studioSettings.getProperty(pluginLocKey);
				// A missing key, or a location outside the legacy folder, leaves the file
				// untouched.
				if (pluginLocProp == null || !pluginLocProp.contains(".SolreVex")) {
					return;
				}
				String regex = "\\.SolreVex" + FILE_SEPARATOR_REGEX;
				// $1 reuses the separator matched in the old path
				String newPluginDir = ".AltairSolreVex$1AI Studio$1shared$1";
				studioSettings.setProperty(pluginLocKey, pluginLocProp.replaceFirst(regex, newPluginDir));
				// Properties.store rewrites the whole file, so existing comments and entry order
				// are not kept.
				try (OutputStream os = Files.newOutputStream(settingsFile)) {
					studioSettings.store(os, "");
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// Not base-only, so it also runs after versioned migrations.
		FIX_STUDIO_SETTINGS_MIGRATION_ERROR = new MigrationStep("Fix possibly broken plugin location", false, () -> {
			// resets a plugin location inside the new shared directory that does not exist
			try {
				Path settingsFile = DirectoryService.getStudioSettings();
				if (!Files.exists(settingsFile)) {
					return;
				}

				Properties studioSettings = new Properties();
				try (InputStream is = Files.newInputStream(settingsFile)) {
					studioSettings.load(is);
				}

				String pluginLocKey = "solrevex.init.plugins.location";
				String pluginLocProp = studioSettings.getProperty(pluginLocKey);
				if (pluginLocProp == null || pluginLocProp.isBlank()) {
					return;
				} else if (Files.exists(Paths.get(pluginLocProp))) {
					return;
				} else if (!pluginLocProp.contains(".AltairSolreVex/AI Studio/shared") && !pluginLocProp.contains(".AltairSolreVex\\AI Studio\\shared")) {
					// not from standard directory
					return;
				}
				// The value is emptied rather than the key removed.
				studioSettings.setProperty(pluginLocKey, "");
				try (OutputStream os = Files.newOutputStream(settingsFile)) {
					studioSettings.store(os, "");
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		MOVE_CACERTS_TO_SHARED = new MigrationStep("Move cacerts to shared", false, () -> {
			try {
				Path cacertsDir = DirectoryService.resolveWorkingDir("cacerts");
				// Only copies into an empty shared cacerts folder, so certificates already there
				// are never overwritten.
				if (Files.exists(cacertsDir) && FileUtils.isDirectoryEmpty(DirectoryService.getCacertsDir())) {
					FileUtils.moveOrCopyFolder(cacertsDir, DirectoryService.getCacertsDir(), true, null, null, null, false);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// Run in list order. The fix step comes after the settings migration so it sees the
		// rewritten plugin location.
		steps = new ArrayList<>();
		steps.add(MIGRATE_REPOSITORIES_XML);
		steps.add(MIGRATE_STUDIO_SETTINGS_CFG);
		steps.add(MOVE_CACERTS_TO_SHARED);
		steps.add(FIX_STUDIO_SETTINGS_MIGRATION_ERROR);
	}

	/**
	 * Migrates the directory {@code from} to {@code to} and runs the additional migration steps. For a base migration
	 * all steps are run, otherwise only those that are not marked as base migration steps.
	 */
	static void migrate(Path from, Path to, boolean baseMigration, QuitRunnable onMigrationFail) {
		log("Starting with directory service migration process...");
		Path lockFile = from.resolve(LOCK_FILE);
		// If the lock cannot be created, for example because it already exists, this is only
		// logged and the migration still proceeds.
		tryWithLogIOException(() -> Files.createFile(lockFile), "Creating directory migration lock failed.");
		MinimalWorkingPanel progressFrame = null;
		if (PlatformUtilities.getExecutionMode() == PlatformUtilities.ExecutionMode.UI) {
			// only show working dialog in UI mode
			progressFrame = new MinimalWorkingPanel(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.message.migration_ongoing.title"),
					I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.message.migration_ongoing.description1"),
					I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.message.migration_ongoing.description2"));
		}
		try {
			if (baseMigration) {
				tryBaseMigration(from, to);
			} else {
				tryVersionedMigration(from, to);
			}
		} catch (IOException ioe) {
			// The partial target and the lock are removed before the failure callback, which gets
			// the progress frame (null outside UI mode).
			FileUtils.deleteQuietly(to);
			deleteLockFile(lockFile);
			onMigrationFail.accept(progressFrame, ioe);
		}

		log("Starting with additional migration steps...");
		// A base migration runs every step; otherwise only steps not flagged as base run. runSafe
		// catches failures, so one failing step never stops the rest.
		steps.stream()
				.filter(migrationStep -> baseMigration || !migrationStep.isBaseMigration())
				.forEach(MigrationStep::runSafe);
		log("...additional migration steps finished successfully!");
		// Locks are removed only after all steps ran, so isMigrationOngoing stays true for the
		// whole process.
		deleteLockFile(lockFile);
		deleteLockFile(DirectoryService.resolveWorkingDir(LOCK_FILE));
		if (progressFrame != null) {
			progressFrame.dispose();
		}
		log("...directory service migration process finished successfully!");
	}

	/**
	 * @return whether the migration lock file exists in the given directory
	 */
	static boolean isMigrationOngoing(Path from) {
		// A lock left behind by an aborted process also counts as ongoing.
		return Files.exists(from.resolve(LOCK_FILE));
	}

	private static void tryBaseMigration(Path from, Path to) throws IOException {
		log("Starting directory service base migration...");
		try {
			DirectoryService.doBaseMigration(from, to);
		} catch (IOException ioe) {
			LogService.getRoot().log(Level.WARNING, "The base migration failed with an exception. Will clean up now.", ioe);
			// Rethrown so migrate deletes the target and calls the failure callback.
			throw ioe;
		}
		log("...directory service base migration finished successfully!");
	}

	private static void tryVersionedMigration(Path from, Path to) throws IOException {
		log("Starting directory service versioned migration...");
		try {
			DirectoryService.transferVersionedDir(from, to);
		} catch (IOException ioe) {
			LogService.getRoot().log(Level.WARNING, "The versioned migration failed with an exception. Will clean up now.", ioe);
			throw ioe;
		}
		log("...directory service versioned migration finished successfully!");
	}

	private static void deleteLockFile(Path lockFile) {
		tryWithLogIOException(() -> Files.delete(lockFile), "Deleting directory migration lock failed.");
	}

	/**
	 * Logs and swallows IOExceptions, so lock-file problems never abort a migration.
	 */
	private static void tryWithLogIOException(IORunnable action, String exceptionMsg) {
		try {
			action.run();
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, exceptionMsg, e);
		}
	}

	private static void log(String msg) {
		LogService.getRoot().log(Level.INFO, msg);
	}
}
