package com.solrevex.tools;

/**
 * Replacement interface for {@link java.util.function.Function} which allows throwing
 * {@link Exception Exceptions}.
 */
@FunctionalInterface
public interface ExceptionHandler<T, E extends Exception> {

	/**
	 * Applies this function to the given argument.
	 *
	 * @param t
	 *            the function argument
	 * @param e
	 *            the {@link Exception} to handle
	 * @return a new {@link Exception} of type {@link E} or null if this exception should be
	 *         omitted.
	 */
	E handleError(T t, E e);

}
