package com.solrevex.tools;

/**
 * An simple {@link AutoCloseable} that does not throw exceptions when closed.
 */
@FunctionalInterface
public interface SimpleAutoCloseable extends AutoCloseable {

	/**
	 * Closes this instance.
	 */
	@Override
	void close();
}
