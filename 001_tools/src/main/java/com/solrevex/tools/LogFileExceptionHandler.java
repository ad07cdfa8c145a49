package com.solrevex.tools;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Handler that logs and skips files whose exception is exactly one of {@link FileAlreadyExistsException},
 * {@link FileSystemException} and {@link SecurityException}; all other exceptions are returned unchanged.
 *
 */
public class LogFileExceptionHandler implements ExceptionHandler<Path, Exception> {

	private final Collection<Class<? extends Exception>> handledExceptions = new ArrayList<>(
			Arrays.asList(FileAlreadyExistsException.class, FileSystemException.class, SecurityException.class));

	@Override
	public Exception handleError(final Path file, final Exception exception) {
		// Compares exact classes, so subclasses such as AccessDeniedException or
		// NoSuchFileException are returned, not skipped.
		if (handledExceptions.contains(exception.getClass())) {
			LogService.getRoot().log(Level.WARNING, () ->
					"File " + file.toAbsolutePath() + " can't be accessed and will be skipped. Error: " + exception);
			// Callers such as MoveOrCopyFileVisitor continue with the next file on null.
			return null; //i.e. this is no error or must be filtered out
		}
		return exception;
	}
}
