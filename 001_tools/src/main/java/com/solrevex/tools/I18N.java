package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives access to the product's translated texts.
 */
public enum I18N {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	/**
	 * @return the bundle with the texts of the user interface
	 */
	public static ResourceBundle getGUIBundle() {
		return ResourceBundle.getBundle("com.solrevex.resources.i18n.GUI");
	}

	/**
	 * @param bundle
	 * 		the bundle that holds the text
	 * @param key
	 * 		the key of the text
	 * @param arguments
	 * 		the arguments the text is formatted with
	 * @return the formatted text
	 */
	public static String getMessage(ResourceBundle bundle, String key, Object... arguments) {
		return MessageFormat.format(bundle.getString(key), arguments);
	}
}
