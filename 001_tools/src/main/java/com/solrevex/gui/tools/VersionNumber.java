package com.solrevex.gui.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number of the form {@code major[.minor[.patch]]}; missing parts are 0. Versions are
 * ordered by their numbers.
 */
public class VersionNumber implements Comparable<VersionNumber> {

	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private final int major;
	private final int minor;
	private final int patch;

	/**
	 * Parses the given text.
	 *
	 * @param version
	 * 		the text of the form {@code major[.minor[.patch]]}
	 * @throws VersionNumberException
	 * 		if the text is no version number
	 */
	public VersionNumber(String version) {
		Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
		if (!matcher.matches()) {
			throw new VersionNumberException("Not a version number: " + version);
		}
		try {
			major = Integer.parseInt(matcher.group(1));
			minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
			patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		} catch (NumberFormatException e) {
			throw new VersionNumberException("Not a version number: " + version);
		}
	}

	/**
	 * @return the version as {@code major.minor.patch}, which parses back to an equal version
	 */
	public String getShortLongVersion() {
		return major + "." + minor + "." + patch;
	}

	/**
	 * @param other
	 * 		the version to compare with
	 * @return whether this version is equal to or above the other one
	 */
	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}

	/**
	 * @param other
	 * 		the version to compare with
	 * @return whether this version is above the other one
	 */
	public boolean isAbove(VersionNumber other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(VersionNumber other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor) {
			return Integer.compare(minor, other.minor);
		}
		return Integer.compare(patch, other.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		return getShortLongVersion();
	}

	/**
	 * Thrown for text that is no version number.
	 */
	public static class VersionNumberException extends RuntimeException {

		/**
		 * @param message
		 * 		the detail message
		 */
		public VersionNumberException(String message) {
			super(message);
		}
	}
}
