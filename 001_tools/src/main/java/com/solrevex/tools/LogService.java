package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * Gives access to the product's logger.
 */
public enum LogService {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	private static final Logger ROOT = Logger.getLogger("com.solrevex", "com.solrevex.resources.i18n.LogMessages");

	/**
	 * @return the product's logger; its resource bundle holds the texts of the logged message keys
	 */
	public static Logger getRoot() {
		return ROOT;
	}
}
