package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Information about the running release, read from the resource {@code release.properties} beside
 * this class, and about the execution mode, read from the system property
 * {@value #PROPERTY_EXECUTION_MODE}.
 */
public enum PlatformUtilities {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	/**
	 * The system property that names the {@link ExecutionMode}; {@link ExecutionMode#UI} when unset.
	 */
	public static final String PROPERTY_EXECUTION_MODE = "solrevex.execution.mode";

	private static final Properties RELEASE = new Properties();

	static {
		try (InputStream in = PlatformUtilities.class.getResourceAsStream("release.properties")) {
			RELEASE.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The modes the studio can run in.
	 */
	public enum ExecutionMode {
		/** the desktop studio */
		UI,
		/** the studio started from the command line */
		COMMAND_LINE,
		/** the studio running as part of a server */
		SERVER,
		/** the studio running without any user interaction */
		HEADLESS
	}

	/**
	 * The platforms a release is built for.
	 */
	public enum ReleasePlatform {
		/** Windows */
		WINDOWS,
		/** Linux */
		LINUX,
		/** macOS */
		MACOS
	}

	/**
	 * @return the version of this release
	 */
	public static String getDisplayReleaseVersion() {
		return RELEASE.getProperty("release.version");
	}

	/**
	 * @return the version of the bundled Altair licensing library
	 */
	public static String getAltairLicenseVersion() {
		return RELEASE.getProperty("altair-license.version");
	}

	/**
	 * @return the version of the bundled browser
	 */
	public static String getJxVersion() {
		return RELEASE.getProperty("jx.version");
	}

	/**
	 * @return the version of the bundled KS engine
	 */
	public static String getKsEngineVersion() {
		return RELEASE.getProperty("ks-engine.version");
	}

	/**
	 * @return the platform this release is built for, or {@code null} if the release names none
	 */
	public static ReleasePlatform getReleasePlatform() {
		String platform = RELEASE.getProperty("release.platform", "").trim();
		return platform.isEmpty() ? null : ReleasePlatform.valueOf(platform);
	}

	/**
	 * @return the execution mode, read from the system property on each call
	 */
	public static ExecutionMode getExecutionMode() {
		String mode = System.getProperty(PROPERTY_EXECUTION_MODE);
		return mode == null || mode.isBlank() ? ExecutionMode.UI : ExecutionMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
	}
}
