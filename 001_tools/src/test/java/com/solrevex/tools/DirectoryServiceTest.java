/*
 * Tests where DirectoryService places its folders. In UI mode there is a shared folder plus a
 * folder for the running version; in server mode there is one flat folder. The installation folder
 * comes from the solrevex.home property, and the working directory setting and solrevex.user-home
 * move the whole layout. startFresh is also used by the migration and version tests, so all of
 * them begin from the same reset state.
 */
package com.solrevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.settings.Settings;

class DirectoryServiceTest {

	/**
	 * Persisted through Settings in the user preferences, so its value outlives each temporary
	 * home and must be reset on every start.
	 */
	static final String EWD = "solrevex.execution.working_directory";
	/**
	 * Name of the folder for the running release, read from release.properties.
	 */
	static final String VERSION = PlatformUtilities.getDisplayReleaseVersion();

	@TempDir
	Path home;

	/**
	 * A first start of the studio for a new user in UI mode.
	 */
	@BeforeEach
	void firstStartInFreshHome() {
		startFresh(home, "UI");
	}

	static void startFresh(Path home, String mode) {
		System.setProperty("user.home", home.toString());
		// Cleared because executionWorkingDirectorySettingMovesTheLayout sets it and never clears
		// it, which would otherwise move the layout in later tests.
		System.clearProperty("solrevex.user-home");
		System.setProperty(PlatformUtilities.PROPERTY_EXECUTION_MODE, mode);
		DirectoryService.setDefaultExecutionWorkingDirectorySetting();
		Settings.setSetting(EWD, "");
	}

	@Test
	void versionedLayoutIsCreatedInUiMode() {
		Path base = home.resolve(".AltairSolreVex/AI Studio");
		Path working = base.resolve(VERSION);
		// The folders checked below are expected to exist once the working folder has been
		// resolved.
		assertEquals(working, DirectoryService.resolveWorkingDir());
		for (String dir : List.of("cacerts", "extensions", "licenses", "managed", "shared data", ".altair_licensing")) {
			assertTrue(Files.isDirectory(base.resolve("shared").resolve(dir)), dir);
		}
		for (String dir : List.of("autosave", "buildingblocks", "encryption", "extensions/workspace", "internal cache/temp",
				"internal cache/signature", "internal cache/" + DirectoryService.INTERNAL_CACHE_BROWSER)) {
			assertTrue(Files.isDirectory(working.resolve(dir)), dir);
		}
		// Repositories and licensing data lie in shared, while the settings and the log file
		// belong to the version folder.
		assertEquals(base.resolve("shared/repositories"), DirectoryService.getRepositoriesDir());
		assertEquals(base.resolve("shared/.altair_licensing"), DirectoryService.getAltairLicensingDir());
		assertEquals(working.resolve("ai-studio-settings.properties"), DirectoryService.getStudioSettings());
		assertEquals(working.resolve("ai-studio.log"), DirectoryService.getLogFile());
		assertTrue(Files.isDirectory(DirectoryService.getExtensionWorkspaceDir("my-extension")));
	}

	@Test
	void flatLegacyLayoutInServerMode() {
		startFresh(home, "SERVER");
		Path base = home.resolve(".SolreVex");
		// In server mode there is no shared or version level: cacerts, the cache and a .cfg
		// settings file sit directly in the base.
		assertEquals(base, DirectoryService.resolveWorkingDir());
		assertEquals(base.resolve("cacerts"), DirectoryService.getCacertsDir());
		assertTrue(Files.isDirectory(base.resolve("internal cache/temp")));
		assertEquals(base.resolve("solrevex-studio-settings.cfg"), DirectoryService.getStudioSettings());
	}

	@Test
	void installationDirComesFromSolrevexHome() throws IOException {
		System.setProperty("solrevex.home", home.resolve("studio").toString());
		try {
			assertEquals(home.resolve("studio/lib/core.jar"), DirectoryService.getLibraryFile("core.jar"));
			assertEquals(home.resolve("studio/licenses"), DirectoryService.getLicensesInstallationDir());
		} finally {
			// Cleared in finally so later tests never see it; once it is unset, resolving the
			// installation folder throws.
			System.clearProperty("solrevex.home");
		}
		assertThrows(IOException.class, DirectoryService::resolveInstallationDir);
	}

	@Test
	void executionWorkingDirectorySettingMovesTheLayout() {
		DirectoryService.resolveWorkingDir();
		// Resolving stores the default base in the setting, as a path string.
		assertEquals(home.resolve(".AltairSolreVex/AI Studio").toString(), Settings.getSetting(EWD));

		Path custom = home.resolve("custom");
		// Changing the setting moves both the shared folder and the version folder under the new
		// base and creates them there.
		DirectoryService.setExecutionWorkingDirectorySetting(custom);
		assertEquals(custom.resolve("shared/managed"), DirectoryService.getManagedDir());
		assertTrue(Files.isDirectory(custom.resolve(VERSION).resolve("autosave")));

		System.setProperty("solrevex.user-home", home.resolve("other").toString());
		// The default is computed again from solrevex.user-home, giving other/VERSION as the
		// working folder and other/shared as the fallback.
		DirectoryService.setDefaultExecutionWorkingDirectorySetting();
		assertEquals(home.resolve("other").resolve(VERSION), DirectoryService.resolveWorkingDir());
		assertEquals(home.resolve("other/shared"), DirectoryService.getFallbackDir());
	}
}
