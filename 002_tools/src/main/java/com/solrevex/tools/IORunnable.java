package com.solrevex.tools;

import java.io.IOException;

/**
 * Replacement for {@link Runnable} which may throw an {@link IOException}.
 */
@FunctionalInterface
public interface IORunnable {

	/**
	 * This function may throw an {@link IOException} while doing its work.
	 *
	 * @throws IOException
	 * 		if something went wrong
	 */
	void run() throws IOException;

}
