package com.solrevex.tools.signature;

import java.util.List;

/**
 * The input/output signature of a producer or consumer: its holder class, whether it has caps and
 * translated caps, and its sub nodes.
 */
public class IOSignature {

	private final String ioHolderClass;
	private final boolean hasCaps;
	private final boolean hasI18NCaps;
	private final List<IOSignature> subNodes;

	/**
	 * @param ioHolderClass
	 * 		the name of the class that holds the signature
	 * @param hasCaps
	 * 		whether the signature has caps
	 * @param hasI18NCaps
	 * 		whether the signature has translated caps
	 * @param subNodes
	 * 		the sub nodes of the signature
	 */
	public IOSignature(String ioHolderClass, boolean hasCaps, boolean hasI18NCaps, List<IOSignature> subNodes) {
		this.ioHolderClass = ioHolderClass;
		this.hasCaps = hasCaps;
		this.hasI18NCaps = hasI18NCaps;
		this.subNodes = List.copyOf(subNodes);
	}

	/**
	 * @return the name of the class that holds the signature
	 */
	public String getIoHolderClass() {
		return ioHolderClass;
	}

	/**
	 * @return whether the signature has caps
	 */
	public boolean hasCaps() {
		return hasCaps;
	}

	/**
	 * @return whether the signature has translated caps
	 */
	public boolean hasI18NCaps() {
		return hasI18NCaps;
	}

	/**
	 * @return the sub nodes of the signature
	 */
	public List<IOSignature> getSubNodes() {
		return subNodes;
	}
}
