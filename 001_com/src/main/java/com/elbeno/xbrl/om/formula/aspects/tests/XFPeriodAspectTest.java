/*
 * Singleton test that treats two fact items as having the same period when the period objects of
 * their contexts are equal. Identical nodes or a shared context match at once, and any node that
 * is not a fact item fails.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.om.NodeInfo;

public class XFPeriodAspectTest extends XFAspectTestBase {
	private static XFPeriodAspectTest test = new XFPeriodAspectTest();

	private XFPeriodAspectTest() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) {
		// compare periods
		if (node == otherNode)
			return true;

		if (node instanceof XBRLFactItem && otherNode instanceof XBRLFactItem) {
			XBRLContext ca = ((XBRLFactItem) node).getContext();
			XBRLContext cb = ((XBRLFactItem) otherNode).getContext();
			if (ca == cb)
				return true; // speed up

			// What counts as the same period is decided by the period's equals method.
			return ca.getPeriod().equals(cb.getPeriod());
		}

		return false;
	}

	@Override
	public void clear() {

	}

	public static XFPeriodAspectTest getInstance() {
		return test;
	}
}
