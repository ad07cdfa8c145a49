/*
 * Tests FileUtils.moveOrCopyFolder on a source holding a/file and skip/file. The cases cover
 * exclusion by path, moving with removal of emptied source folders, an early stop, and an error
 * handler that skips existing files. They also check that the target is deleted when a run fails.
 */
package com.solrevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@TempDir
	Path dir;
	Path source;
	Path target;

	@BeforeEach
	void sourceWithTwoFolders() throws IOException {
		source = dir.resolve("source");
		target = dir.resolve("target");
		Files.createDirectories(source.resolve("a"));
		Files.createDirectories(source.resolve("skip"));
		Files.writeString(source.resolve("a/file"), "a");
		Files.writeString(source.resolve("skip/file"), "skip");
	}

	@Test
	void copyLeavesOutExclusions() {
		// The predicate matches the folder's last name element, so skip and everything in it is
		// left out; the result is true because there was no error and no stop.
		assertTrue(FileUtils.moveOrCopyFolder(source, target, false, p -> p.endsWith("skip"), null, null, false));
		assertTrue(Files.exists(target.resolve("a/file")));
		assertFalse(Files.exists(target.resolve("skip")));
		assertTrue(Files.exists(source.resolve("a/file")));
	}

	@Test
	void moveDeletesEmptiedSourceFolders() {
		assertTrue(FileUtils.moveOrCopyFolder(source, target, true, p -> p.endsWith("skip"), null, null, false));
		assertTrue(Files.exists(target.resolve("a/file")));
		// The emptied source folder a is removed, while the excluded skip folder stays in the
		// source with its file.
		assertFalse(Files.exists(source.resolve("a")));
		assertTrue(Files.exists(source.resolve("skip/file")));
	}

	@Test
	void stopCheckEndsEarly() {
		// The stop check always answers true, so no file is copied and the visitor reports a
		// premature stop.
		assertFalse(FileUtils.moveOrCopyFolder(source, target, false, null, null, () -> true, false));
		assertFalse(Files.exists(target.resolve("a/file")));
	}

	@Test
	void errorHandlerSkipsOnlyItsExceptionTypes() throws IOException {
		Files.createDirectories(target.resolve("a"));
		Files.writeString(target.resolve("a/file"), "existing");
		// The handler swallows the FileAlreadyExistsException for a/file, so the existing content
		// is kept and the rest is still copied.
		assertTrue(FileUtils.moveOrCopyFolder(source, target, false, null, new LogFileExceptionHandler(), null, true));
		assertEquals("existing", Files.readString(target.resolve("a/file")));
		assertTrue(Files.exists(target.resolve("skip/file")));

		// without a handler the existing file fails the copy, and the target is deleted again
		assertFalse(FileUtils.moveOrCopyFolder(source, target, false, null, null, null, true));
		// deleteTargetOnFailure removes the whole target, including the file that existed before
		// the call.
		assertFalse(Files.exists(target));

		LogFileExceptionHandler handler = new LogFileExceptionHandler();
		// null for the swallowed type; any other exception, such as AccessDeniedException, is
		// handed back as the same instance.
		assertNull(handler.handleError(target, new FileAlreadyExistsException("file")));
		AccessDeniedException denied = new AccessDeniedException("file");
		assertSame(denied, handler.handleError(target, denied));
	}
}
