/*
 * Tests that IOSigClassInfo.fromSignature keeps the holder's class name and both flags, and
 * reduces the sub nodes to whether there are any. Instances built from equal values must be equal
 * and share a hash code.
 */
package com.solrevex.tools.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IOSigClassInfoTest {

	@Test
	void fromSignatureKeepsHolderFlagsAndWhetherSubNodesExist() {
		IOSignature leaf = new IOSignature("com.example.Leaf", false, true, List.of());
		IOSigClassInfo holder = IOSigClassInfo.fromSignature(new IOSignature("com.example.Holder", true, false, List.of(leaf)));

		assertEquals("com.example.Holder", holder.getClassName());
		assertTrue(holder.hasCaps());
		assertFalse(holder.hasI18NCaps());
		assertTrue(holder.hasSubNodes());
		assertFalse(IOSigClassInfo.fromSignature(leaf).hasSubNodes());

		// Built separately from leaf with the same values, so equality cannot rest on identity;
		// holder differs in name, both flags and sub nodes.
		IOSigClassInfo sameLeaf = IOSigClassInfo.fromSignature(new IOSignature("com.example.Leaf", false, true, List.of()));
		assertEquals(IOSigClassInfo.fromSignature(leaf), sameLeaf);
		assertEquals(IOSigClassInfo.fromSignature(leaf).hashCode(), sameLeaf.hashCode());
		assertNotEquals(holder, sameLeaf);
	}
}
