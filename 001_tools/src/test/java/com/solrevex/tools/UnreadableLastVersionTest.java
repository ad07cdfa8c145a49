/*
 * Checks how LastLaunchedVersionInfo handles a version file that does not parse. The case counts
 * as a first start with no version change and no last version, and exactly one message is logged.
 * Log records are captured by a temporary handler on the product's root logger.
 */
package com.solrevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own (surefire's reuseForks=false), as the version file is read once per JVM.
 */
class UnreadableLastVersionTest {

	@TempDir
	Path home;

	@Test
	void unparsableVersionFileIsLoggedAndCountsAsFirstStart() throws IOException {
		LastLaunchedVersionInfoTest.lastLaunched(home, "not a version\n");
		List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {

			@Override
			public void publish(LogRecord logRecord) {
				// formatMessage looks the key up in the record's resource bundle from LogService,
				// so the list holds the translated text.
				messages.add(new SimpleFormatter().formatMessage(logRecord));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Added before the first query because the file is read only once; removed in finally so
		// the shared root logger keeps no test handler.
		LogService.getRoot().addHandler(handler);
		try {
			assertTrue(LastLaunchedVersionInfo.isFirstStart());
		} finally {
			LogService.getRoot().removeHandler(handler);
		}
		assertFalse(LastLaunchedVersionInfo.isVersionChanged());
		assertNull(LastLaunchedVersionInfo.getLastLaunchedVersion());
		// Only the message from the read during isFirstStart is expected, since the handler was
		// removed before these later calls.
		assertEquals(List.of("The version file holds no valid version number."), messages);
	}
}
