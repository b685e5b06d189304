/*
 * Shared by the segment and scenario tests, this collects the element children of a dimensions
 * container that lie outside the xbrldi namespace, in document order.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;

import java.util.LinkedList;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;

abstract class XFNonXDTAspectTest extends XFAspectTestBase {

	protected LinkedList<XMLFragment> getRemainder(XBRLDimensionsContainer container) {
		LinkedList<XMLFragment> ret = new LinkedList<XMLFragment>();

		// A null container yields an empty list, so it compares like a container whose children
		// are all xbrldi elements.
		if (container != null) {
			// child axis
			AxisIterator ai = container.iterateAxis((byte) 3, NodeKindTest.ELEMENT);

			NodeInfo child;
			while ((child = ai.next()) != null) {
				// skip xbrldi elements
				if ("http://xbrl.org/2006/xbrldi".equals(child.getURI())) {
					continue;
				}
				ret.add((XMLFragment) child);
			}

		}

		return ret;
	}
}
