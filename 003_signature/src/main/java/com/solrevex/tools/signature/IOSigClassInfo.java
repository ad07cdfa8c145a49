package com.solrevex.tools.signature;

import java.util.Objects;

/**
 * Contains basic information about the producer or consumer of an {@link IOSignature}
 */
public class IOSigClassInfo {

	private final String className;
	private final boolean hasCaps;
	private final boolean hasI18NCaps;
	private final boolean hasSubNodes;

	/**
	 * Private, so instances come only from fromSignature.
	 */
	private IOSigClassInfo(String className, boolean hasCaps, boolean hasI18NCaps, boolean hasSubNodes) {
		this.className = className;
		this.hasCaps = hasCaps;
		this.hasI18NCaps = hasI18NCaps;
		this.hasSubNodes = hasSubNodes;
	}

	public String getClassName() {
		return className;
	}

	public boolean hasCaps() {
		return hasCaps;
	}

	public boolean hasI18NCaps() {
		return hasI18NCaps;
	}

	public boolean hasSubNodes() {
		return hasSubNodes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IOSigClassInfo classInfo = (IOSigClassInfo) o;
		return hasCaps == classInfo.hasCaps &&
				hasI18NCaps == classInfo.hasI18NCaps &&
				hasSubNodes == classInfo.hasSubNodes &&
				Objects.equals(className, classInfo.className);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal instances hash alike and can serve as map
		// or set keys.
		return Objects.hash(className, hasCaps, hasI18NCaps, hasSubNodes);
	}

	@Override
	public String toString() {
		return "IOSigClassInfo{" + "className='" + className + '\'' + ", hasCaps=" + hasCaps + ", hasI18NCaps="
				+ hasI18NCaps + ", hasSubNodes=" + hasSubNodes + '}';
	}

	/**
	 * Creates and populates an {@link IOSigClassInfo} instance based on the information provided in the {@link
	 * IOSignature} argument.
	 *
	 * @param signature
	 * 		the signature to extract information from
	 * @return the IOSigClassInfo instance containing the information
	 */
	static IOSigClassInfo fromSignature(IOSignature signature) {
		// Only whether sub nodes exist is kept, not the nodes themselves, so an empty list gives
		// false. getSubNodes() must not return null here, or this throws a NullPointerException.
		return new IOSigClassInfo(signature.getIoHolderClass(), signature.hasCaps(), signature.hasI18NCaps(), !signature
				.getSubNodes().isEmpty());
	}
}
