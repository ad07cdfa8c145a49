package com.solrevex.tools;

/**
 * Validates arguments.
 */
public enum ValidationUtilV2 {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	/**
	 * @param value
	 * 		the argument
	 * @param name
	 * 		the name of the argument
	 * @return the argument
	 * @throws IllegalArgumentException
	 * 		if the argument is {@code null}
	 */
	public static <T> T requireNonNull(T value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return value;
	}
}
