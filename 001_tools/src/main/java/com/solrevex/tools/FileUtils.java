package com.solrevex.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * Helpers for files and folders.
 */
public enum FileUtils {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	/**
	 * @param path
	 * 		the path to check
	 * @param parent
	 * 		the possible parent
	 * @return whether {@code path} is {@code parent} or lies below it, compared as absolute, normalized paths
	 */
	public static boolean hasSubPath(Path path, Path parent) {
		return path.toAbsolutePath().normalize().startsWith(parent.toAbsolutePath().normalize());
	}

	/**
	 * @param dir
	 * 		the directory
	 * @return whether the directory has no entries
	 * @throws IOException
	 * 		if the directory can't be read
	 */
	public static boolean isDirectoryEmpty(Path dir) throws IOException {
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
			return !entries.iterator().hasNext();
		}
	}

	/**
	 * Deletes a file or a whole folder tree; failures are ignored.
	 *
	 * @param path
	 * 		the file or folder to delete
	 */
	public static void deleteQuietly(Path path) {
		try (Stream<Path> paths = Files.walk(path)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					// ignored, the rest is deleted anyway
				}
			});
		} catch (IOException | UncheckedIOException e) {
			// ignored, nothing or not all could be deleted
		}
	}

	/**
	 * Moves or copies a folder with a {@link MoveOrCopyFileVisitor}.
	 *
	 * @param from
	 * 		the source folder
	 * @param to
	 * 		the target folder
	 * @param move
	 * 		{@code true} to move the files instead of copying
	 * @param exclude
	 * 		optional, files and folders for which it is {@code true} are left out
	 * @param errorHandler
	 * 		optional, handles the exceptions of single files
	 * @param checkForStop
	 * 		optional, stops the process early when it is {@code true}
	 * @param deleteTargetOnFailure
	 * 		whether the target is deleted again when the process fails
	 * @return whether all was moved or copied without an error and without a stop
	 */
	public static boolean moveOrCopyFolder(Path from, Path to, boolean move, Predicate<Path> exclude,
										   ExceptionHandler<Path, Exception> errorHandler, BooleanSupplier checkForStop,
										   boolean deleteTargetOnFailure) {
		try {
			MoveOrCopyFileVisitor visitor = new MoveOrCopyFileVisitor(from, to, move, exclude, errorHandler, checkForStop);
			Files.walkFileTree(from, visitor);
			return !visitor.isPrematureStop();
		} catch (IOException | RuntimeException e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Moving or copying %s to %s failed", from, to));
			if (deleteTargetOnFailure) {
				deleteQuietly(to);
			}
			return false;
		}
	}
}
