package com.solrevex.tools;

import java.awt.Window;
import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Subinterface of the {@link BiConsumer} and {@link Runnable} functional interfaces. Operation can be either a runnable
 * that runs something, or become a Consumer that accepts a {@link Window}.
 */
@FunctionalInterface
public interface QuitRunnable extends BiConsumer<Window, IOException>, Consumer<Window>, Runnable {

	/**
	 * Runs a useful operation.
	 */
	@Override
	default void run() {
		// Runs without a window; implementations must also accept a null window.
		accept(null);
	}

	/**
	 * Accepts a {@link Window} and runs a useful operation.
	 *
	 * @param window
	 * 		the window that is optionally in use
	 */
	@Override
	default void accept(Window window) {
		// Passes no exception, so the abstract accept(Window, IOException) must accept a null
		// exception.
		accept(window, null);
	}

}
