package com.solrevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.gui.tools.VersionNumber;

/**
 * Runs in a JVM of its own (surefire's reuseForks=false), as the version file is read once per JVM.
 */
class LastLaunchedVersionInfoTest {

	@TempDir
	Path home;

	/**
	 * Writes the version file of the last launched version before anything reads it.
	 */
	static Path lastLaunched(Path home, String content) throws IOException {
		DirectoryServiceTest.startFresh(home, "COMMAND_LINE");
		return Files.writeString(DirectoryService.resolveWorkingDir("lastversion"), content);
	}

	@Test
	void lowerLastVersionIsAFirstStartAndAVersionChange() throws IOException {
		Path versionFile = lastLaunched(home, "2024.0.0\n");

		assertTrue(LastLaunchedVersionInfo.isFirstStart());
		assertTrue(LastLaunchedVersionInfo.isVersionChanged());
		assertEquals(new VersionNumber("2024.0.0"), LastLaunchedVersionInfo.getLastLaunchedVersion());
		assertEquals(new VersionNumber(PlatformUtilities.getDisplayReleaseVersion()), LastLaunchedVersionInfo.getCurrentVersion());

		LastLaunchedVersionInfo.writeLastLaunchedVersionNumber(LastLaunchedVersionInfo.getCurrentVersion().getShortLongVersion());
		assertEquals(PlatformUtilities.getDisplayReleaseVersion(), Files.readString(versionFile).trim());
	}
}
