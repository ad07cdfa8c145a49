/*
 * Tests the folder migration run by DirectoryService.checkForMigrations at a command-line start in
 * an empty temporary home. The cases cover moving a flat legacy folder into a shared folder plus
 * one folder per version, copying the next lower version's folder, and rewriting paths kept inside
 * the repository and settings files. They also cover the quit path taken when a lock file exists
 * or a copy fails. Each test begins with firstStartOnTheCommandLine, which points the home at the
 * temporary folder and resets the persisted working directory setting, so no test sees a setting
 * left by another.
 */
package com.solrevex.tools;

import static com.solrevex.tools.DirectoryServiceTest.EWD;
import static com.solrevex.tools.DirectoryServiceTest.VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.settings.Settings;

class DirectoryServiceMigrationTest {

	/**
	 * Settings-file key whose value is a folder path; the migration is expected to rewrite it to
	 * the new folder, or to empty it when that folder does not exist.
	 */
	private static final String PLUGINS = "solrevex.init.plugins.location";
	/**
	 * For runs that must succeed: any call to quit fails the test and reports the exception it was
	 * given.
	 */
	private static final QuitRunnable NO_QUIT = (window, e) -> fail("quit with " + e);

	@TempDir
	Path home;
	/**
	 * Flat layout that server mode uses; base holds "shared" plus one folder per version, and
	 * working is base's folder for the running release.
	 */
	Path legacy;
	Path base;
	Path working;

	@BeforeEach
	void firstStartOnTheCommandLine() {
		DirectoryServiceTest.startFresh(home, "COMMAND_LINE");
		legacy = home.resolve(".SolreVex");
		base = home.resolve(".AltairSolreVex/AI Studio");
		working = base.resolve(VERSION);
	}

	/**
	 * Covers one file per kind of legacy content, so each assertion below checks where that kind
	 * ends up.
	 */
	@Test
	void legacyDirIsMigratedToTheNewBase() throws IOException {
		write(legacy.resolve("cacerts/my.pem"), "cert");
		write(legacy.resolve("extensions/workspace/ext/data"), "workspace");
		write(legacy.resolve("managed/extensions.xml"), "<extensions/>");
		write(legacy.resolve("repositories/local/p.rmp"), "process");
		write(legacy.resolve("repositories.xml"), "<repository>" + legacy.resolve("repositories/local") + "</repository>");
		write(legacy.resolve("solrevex-studio-settings.cfg"), PLUGINS + "=" + legacy.resolve("extensions") + "\n");
		write(legacy.resolve("autosave/a.rmp"), "autosave");
		write(legacy.resolve("internal cache/content mapper/m"), "mapper");
		write(legacy.resolve("internal cache/temp/t"), "temp");
		// a start in server mode left the legacy base in the settings
		DirectoryService.setExecutionWorkingDirectorySetting(legacy);

		// Expected mapping: cacerts and repositories go to base/shared; extensions/workspace,
		// autosave and the content mapper cache go to the version folder; managed/extensions.xml
		// lands at the version folder's root; internal cache/temp is not carried over.
		DirectoryService.checkForMigrations(NO_QUIT);

		// The setting now names the new base instead of the legacy one, so resolving again yields
		// base/VERSION.
		assertEquals(base.toString(), Settings.getSetting(EWD));
		assertEquals(working, DirectoryService.resolveWorkingDir());
		assertEquals("cert", Files.readString(base.resolve("shared/cacerts/my.pem")));
		assertEquals("process", Files.readString(base.resolve("shared/repositories/local/p.rmp")));
		assertEquals("workspace", Files.readString(working.resolve("extensions/workspace/ext/data")));
		assertEquals("<extensions/>", Files.readString(working.resolve("extensions.xml")));
		assertEquals("autosave", Files.readString(working.resolve("autosave/a.rmp")));
		assertEquals("mapper", Files.readString(working.resolve("internal cache/content mapper/m")));
		assertFalse(Files.exists(working.resolve("internal cache/temp/t")));
		// The path inside the file text is rewritten as well, from legacy/repositories/local to
		// base/shared/repositories/local.
		assertEquals("<repository>" + base.resolve("shared/repositories/local") + "</repository>",
				Files.readString(working.resolve("repositories.xml")));
		assertFalse(Files.exists(working.resolve("solrevex-studio-settings.cfg")));
		// The old .cfg settings file is not copied; its plugin location reappears in the
		// properties file, pointing at the new shared extensions folder.
		assertEquals(base.resolve("shared/extensions").toString(), settings(working).getProperty(PLUGINS));
		// The lock is removed from both the source and the target once the migration is done.
		assertFalse(Files.exists(legacy.resolve("migration.lock")));
		assertFalse(Files.exists(working.resolve("migration.lock")));
	}

	@Test
	void nextLowerVersionIsCopiedWithoutItsInternalCache() throws IOException {
		// Worked case: 2023.1.0 and 2024.0.0 lie below the running version and 2099.0.0 lies above
		// it, so only 2024.0.0 is the source. This holds only while VERSION falls between 2024.0.0
		// and 2099.0.0.
		write(base.resolve("2023.1.0/autosave/a.rmp"), "older");
		write(base.resolve("2024.0.0/autosave/a.rmp"), "old");
		write(base.resolve("2024.0.0/internal cache/temp/t"), "temp");
		write(base.resolve("2024.0.0/internal cache/content mapper/m"), "mapper");
		write(base.resolve("2099.0.0/autosave/a.rmp"), "newer");
		Files.createDirectories(base.resolve("shared"));

		DirectoryService.checkForMigrations(NO_QUIT);

		assertEquals("old", Files.readString(working.resolve("autosave/a.rmp")));
		assertEquals("mapper", Files.readString(working.resolve("internal cache/content mapper/m")));
		assertFalse(Files.exists(working.resolve("internal cache/temp/t")));
		// The source version folder is copied, not moved, so it stays intact and holds no lock
		// afterwards.
		assertTrue(Files.exists(base.resolve("2024.0.0/autosave/a.rmp")));
		assertFalse(Files.exists(base.resolve("2024.0.0/migration.lock")));
	}

	@Test
	void migrationStepsMoveCacertsAndResetAMissingPluginLocation() throws IOException {
		write(base.resolve("2024.0.0/cacerts/my.pem"), "cert");
		// shared/plugins is never created here, so the location points at a folder that does not
		// exist.
		write(base.resolve("2024.0.0/ai-studio-settings.properties"), PLUGINS + "=" + base.resolve("shared/plugins") + "\n");

		DirectoryService.checkForMigrations(NO_QUIT);

		assertEquals("cert", Files.readString(base.resolve("shared/cacerts/my.pem")));
		assertFalse(Files.exists(working.resolve("cacerts")));
		// The missing location is reset to an empty value rather than kept.
		assertEquals("", settings(working).getProperty(PLUGINS));
	}

	@Test
	void customLegacyDirIsMigratedInPlace() throws IOException {
		// A custom base with a flat layout is restructured where it is, with shared and VERSION
		// folders inside it.
		Path custom = home.resolve("custom");
		write(custom.resolve("licenses/my.lic"), "license");
		write(custom.resolve("autosave/a.rmp"), "autosave");
		DirectoryService.setExecutionWorkingDirectorySetting(custom);

		DirectoryService.checkForMigrations(NO_QUIT);

		assertEquals("license", Files.readString(custom.resolve("shared/licenses/my.lic")));
		assertEquals("autosave", Files.readString(custom.resolve(VERSION).resolve("autosave/a.rmp")));
		assertFalse(Files.exists(custom.resolve("migration.lock")));
		// The default base is never created when the setting names another folder.
		assertFalse(Files.exists(home.resolve(".AltairSolreVex")));
	}

	@Test
	void ongoingMigrationQuits() throws IOException {
		write(legacy.resolve("migration.lock"), "");
		List<Object> quit = new ArrayList<>();
		// One call to quit with a null window and a null exception, and nothing created under
		// base. The recorder's exception ends checkForMigrations, which is why assertThrows sees
		// it.
		assertThrows(IllegalStateException.class, () -> DirectoryService.checkForMigrations(recorder(quit)));
		assertEquals(2, quit.size());
		assertNull(quit.get(0));
		assertNull(quit.get(1));
		assertFalse(Files.exists(base));
	}

	@Test
	void failedMigrationCleansUpAndQuitsWithTheException() throws IOException {
		Files.createDirectories(base.resolve("shared"));
		// both become extensions.xml in the version dir, so the second copy fails
		write(legacy.resolve("extensions.xml"), "<extensions/>");
		write(legacy.resolve("managed/extensions.xml"), "<extensions/>");
		List<Object> quit = new ArrayList<>();

		assertThrows(IllegalStateException.class, () -> DirectoryService.checkForMigrations(recorder(quit)));

		assertNull(quit.get(0));
		// The copy's FileAlreadyExistsException reaches quit; the partly filled version folder and
		// the lock are removed first.
		assertInstanceOf(FileAlreadyExistsException.class, quit.get(1));
		assertFalse(Files.exists(working));
		assertFalse(Files.exists(legacy.resolve("migration.lock")));
	}

	@Test
	void nothingIsMigratedInServerMode() throws IOException {
		// This property stays set after the test; the next test's startFresh sets the mode again.
		System.setProperty(PlatformUtilities.PROPERTY_EXECUTION_MODE, "SERVER");
		write(legacy.resolve("autosave/a.rmp"), "autosave");
		DirectoryService.checkForMigrations(NO_QUIT);
		assertFalse(Files.exists(home.resolve(".AltairSolreVex")));
	}

	/**
	 * Records the window and the exception, then stops the start-up as the studio's exit would.
	 */
	private static QuitRunnable recorder(List<Object> quit) {
		return (window, e) -> {
			// Adds the window first and then the exception, so index 0 and 1 belong to the first
			// call; the throw prevents any second call.
			quit.add(window);
			quit.add(e);
			throw new IllegalStateException("quit");
		};
	}

	private static void write(Path file, String content) throws IOException {
		// Parent folders are created first, so one call can write nested paths such as "internal
		// cache/content mapper/m".
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private static Properties settings(Path working) throws IOException {
		Properties properties = new Properties();
		// Reads the properties file in the given version folder; Files.newBufferedReader throws if
		// the migration did not write it.
		try (Reader reader = Files.newBufferedReader(working.resolve("ai-studio-settings.properties"))) {
			properties.load(reader);
		}
		return properties;
	}
}
