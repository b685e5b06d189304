/*
 * Singleton test that treats two nodes as the same concept when their name fingerprints are equal;
 * the identity check only skips the fingerprint lookup.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import net.sf.saxon.om.NodeInfo;

public class XFConceptAspectTest extends XFAspectTestBase {

	private static XFConceptAspectTest test = new XFConceptAspectTest(); 
	private XFConceptAspectTest() {}
	
	@Override
	public void clear() {
	}

	@Override
	public boolean equivalentValues(NodeInfo ni1, NodeInfo ni2) {
		if (ni1 == ni2) return true;
		return ni1.getFingerprint() == ni2.getFingerprint(); 
	}

	public static XFConceptAspectTest getInstance() {
		return test;
	}
}
