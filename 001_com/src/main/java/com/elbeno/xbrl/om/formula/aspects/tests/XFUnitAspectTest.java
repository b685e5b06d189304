/*
 * Singleton test that matches two numeric facts when their units are equal and treats any two
 * non-numeric facts as matching unconditionally.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import net.sf.saxon.om.NodeInfo;

public class XFUnitAspectTest extends XFAspectTestBase {
	private static XFUnitAspectTest test = new XFUnitAspectTest();

	private XFUnitAspectTest() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) {
		// compare units
		if (node == otherNode)
			return true;

		if (node instanceof XBRLFactNumeric && otherNode instanceof XBRLFactNumeric) {
			// Units are compared with equals on the unit objects.
			return ((XBRLFactNumeric) node).getUnit().equals(((XBRLFactNumeric) otherNode).getUnit());
		} else if (node instanceof XBRLFactNonNumeric && otherNode instanceof XBRLFactNonNumeric) {
			// non-numeric facts have no unit
			return true;
		}

		// A numeric fact against a non-numeric one, or nodes of other kinds, never match.
		return false;
	}

	@Override
	public void clear() {

	}

	public static XFUnitAspectTest getInstance() {
		return test;
	}
}
