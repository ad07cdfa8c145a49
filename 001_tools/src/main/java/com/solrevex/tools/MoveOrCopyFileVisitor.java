package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;

/**
 * {@link FileVisitor} that copies or moves all files from the given {@link #source} path to the
 * given {@link #target} path.
 *
 */
class MoveOrCopyFileVisitor implements FileVisitor<Path> {

	private final Path source;
	private final Path target;
	private final boolean move;
	private final Predicate<Path> exclude;
	private final ExceptionHandler<Path, Exception> errorHandler;
	private final BooleanSupplier checkForStop;
	private final AtomicBoolean prematureStop = new AtomicBoolean();


	/**
	 * Constructor.
	 *
	 * @param source
	 * 		source directory, must be a directory
	 * @param target
	 * 		target directory, must not be {@code null}; if it exists, it must be a directory
	 * @param move
	 * 		{@code true} to move the files instead of copying
	 * @param exclude
	 * 		optional, files for which the predicate evaluates to {@code true} won't be copied or moved
	 * @param errorHandler
	 * 		optional, handles occurring exceptions
	 * @param checkForStop
	 * 		optional, method used to check if the copy process should be stopped prematurely
	 * @throws IllegalArgumentException
	 * 		if the source doesn't exist or isn't a directory, or the target exists but isn't a directory
	 */
	public MoveOrCopyFileVisitor(Path source, Path target, boolean move, Predicate<Path> exclude,
								 ExceptionHandler<Path, Exception> errorHandler,
								 BooleanSupplier checkForStop) throws IllegalArgumentException {
		ValidationUtilV2.requireNonNull(source, "source");
		if (!Files.exists(source) || !Files.isDirectory(source)) {
			throw new IllegalArgumentException("Source directory " + source + " does not exist or is not a directory");
		}
		ValidationUtilV2.requireNonNull(target, "target");
		if (Files.exists(target) && !Files.isDirectory(target)) {
			throw new IllegalArgumentException("Target directory " + target + " does already exist, but is not a directory");
		}
		this.source = source;
		this.target = target;
		this.move = move;
		// Defaults: exclude nothing, pass every exception back unchanged, never stop early.
		this.exclude = Optional.ofNullable(exclude).orElse(p -> false);
		this.errorHandler = Optional.ofNullable(errorHandler).orElse((path, exception) -> exception);
		this.checkForStop = Optional.ofNullable(checkForStop).orElse(() -> false);
	}

	/**
	 * If the premature check encountered a {@code true}
	 *
	 * @return true iff the copy or move operation was stopped before all files were copied.
	 */
	public boolean isPrematureStop() {
		return prematureStop.get();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This implementation performs a check if the traversal should be stopped. If {@code false}
	 * checks if directory has to be skipped, and creates target directory.</p>
	 */
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// The stop check runs before every directory and file, so a stop leaves a partial copy or
		// move.
		if (checkForStop.getAsBoolean()) {
			prematureStop.set(true);
			return FileVisitResult.TERMINATE;
		} else if (exclude.test(dir)) {
			// The excluded subtree is neither created in the target nor visited, and
			// postVisitDirectory is not called for it, so on a move it is not deleted.
			return FileVisitResult.SKIP_SUBTREE;
		}
		// Mirrors the relative path under target. An existing target directory is not an error.
		Files.createDirectories(target.resolve(source.relativize(dir)));
		return FileVisitResult.CONTINUE;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This implementation performs a check if the traversal should be stopped. If {@code false}
	 * moves or copies the file only if {@link #exclude}{@code .test(file) == false}, otherwise the
	 * file is skipped.</p>
	 */
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		if (checkForStop.getAsBoolean()) {
			prematureStop.set(true);
			return FileVisitResult.TERMINATE;
		} else if (!exclude.test(file)) {
			try {
				if (move) {
					// Fails if the move cannot be atomic, for example across file stores. Without
					// REPLACE_EXISTING, an existing target file makes the copy throw. Both cases
					// go to the error handler.
					Files.move(file, target.resolve(source.relativize(file)), StandardCopyOption.ATOMIC_MOVE);
				} else {
					Files.copy(file, target.resolve(source.relativize(file)));
				}
			} catch (IOException e) {
				// The handler must return null or the exception it received; another type would
				// fail this cast.
				IOException handled = (IOException) errorHandler.handleError(file, e);
				if (handled != null) {
					throw handled;
				}
			} catch (RuntimeException e) {
				RuntimeException handled = (RuntimeException) errorHandler.handleError(file, e);
				if (handled != null) {
					throw handled;
				}
			}
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		// Logged before the handler decides, even if the handler then skips the file.
		LogService.getRoot().log(Level.WARNING, exc, () -> "Could not move or copy file " + file);
		IOException handled = (IOException) errorHandler.handleError(file, exc);
		if (handled != null) {
			throw handled;
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * {@inheritDoc} If the visitor moves files this implementation deletes the visited source
	 * directory if it is empty.
	 */
	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		// On a move, emptied source folders are deleted bottom-up. Folders still holding skipped
		// or failed files remain, and exc is ignored.
		if (move && FileUtils.isDirectoryEmpty(dir)) {
			Files.delete(dir);
		}
		return FileVisitResult.CONTINUE;
	}
}
