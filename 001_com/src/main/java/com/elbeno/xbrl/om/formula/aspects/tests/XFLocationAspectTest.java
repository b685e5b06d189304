/*
 * Singleton test that treats two nodes as sharing a location when they have the same parent node.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import net.sf.saxon.om.NodeInfo;

public class XFLocationAspectTest extends XFAspectTestBase {
	private static XFLocationAspectTest test = new XFLocationAspectTest();

	private XFLocationAspectTest() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) {
		// compare parent nodes
		if (node == otherNode)
			return true;

		// Unlike the other tests, this one accepts any node kind, not only fact items.
		NodeInfo pNode = node.getParent();
		NodeInfo pOtherNode = otherNode.getParent();

		if (pNode != null) {
			// isSameNodeInfo checks node identity, so parents that look equal but sit in different
			// places do not match.
			return pNode.isSameNodeInfo(pOtherNode);
		} else {
			// fallback: both must have null parent
			return pOtherNode == null;
		}

	}

	@Override
	public void clear() {

	}

	public static XFLocationAspectTest getInstance() {
		return test;
	}
}
