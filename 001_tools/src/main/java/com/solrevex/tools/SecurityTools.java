package com.solrevex.tools;

/**
 * Checks permissions of callers.
 */
public enum SecurityTools {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	private static final RuntimePermission INTERNAL_PERMISSION = new RuntimePermission("com.solrevex.internal");

	/**
	 * Checks the internal permission with the installed security manager; without one, every caller passes.
	 *
	 * @throws SecurityException
	 * 		if the caller lacks the permission
	 */
	@SuppressWarnings("removal")
	public static void requireInternalPermission() {
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(INTERNAL_PERMISSION);
		}
	}
}
