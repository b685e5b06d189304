/*
 * Shared singleton test that treats two fact items as having the same entity when both the entity
 * identifiers and the schemes of their contexts are equal. Identical nodes or a shared context
 * match at once.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.om.NodeInfo;

public class XFEntityAspectTest extends XFAspectTestBase {
	private static XFEntityAspectTest test = new XFEntityAspectTest();

	private XFEntityAspectTest() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) {
		// compare identifier and scheme
		if (node == otherNode)
			return true;

		if (node instanceof XBRLFactItem && otherNode instanceof XBRLFactItem) {
			XBRLContext ca = ((XBRLFactItem) node).getContext();
			XBRLContext cb = ((XBRLFactItem) otherNode).getContext();
			if (ca == cb)
				return true; // speed up

			XBRLEntity ea = ca.getEntity();
			XBRLEntity eb = cb.getEntity();

			// The identifier is compared first, and the scheme is checked only when the
			// identifiers match.
			if (!ea.getIdentifier().equals(eb.getIdentifier()))
				return false;
			if (!ea.getScheme().equals(eb.getScheme()))
				return false;

			return true;
		}

		// If either node is not a fact item, the pair is reported as different.
		return false;
	}

	@Override
	public void clear() {

	}

	public static XFEntityAspectTest getInstance() {
		return test;
	}
}
