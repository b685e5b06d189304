/*
 * Singleton test that compares the non-dimensional content of two fact items' scenarios. The
 * element children outside xbrldi are paired in order, and each pair must be s-equal under the
 * first context's container and atomic comparator. Both lists must also have the same length.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLScenario;

import java.util.Iterator;

import net.sf.saxon.om.NodeInfo;

public class XFNonXDTScenarioAspectTest extends XFNonXDTAspectTest {
	private static XFNonXDTScenarioAspectTest test = new XFNonXDTScenarioAspectTest();

	private XFNonXDTScenarioAspectTest() {
	}

	@Override
	public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) {
		// compare scenario child elements outside the xbrldi namespace, in document order
		// skip checking of identifier and scheme, this check is already included into the entity test
		if (node == otherNode)
			return true;

		if (node instanceof XBRLFactItem && otherNode instanceof XBRLFactItem) {
			XBRLContext ca = ((XBRLFactItem) node).getContext();
			XBRLContext cb = ((XBRLFactItem) otherNode).getContext();
			if (ca == cb)
				return true; // speed up

			XBRLScenario sa = ca.getScenario();
			XBRLScenario sb = cb.getScenario();

			Iterator<XMLFragment> i1 = getRemainder(sa).iterator();
			Iterator<XMLFragment> i2 = getRemainder(sb).iterator();

			// Only the first context's container supplies the comparator, and it is used for both
			// sides.
			DTSContainer c = ca.getContainer();

			while (i1.hasNext() && i2.hasNext()) {
				XMLFragment x1 = i1.next();
				XMLFragment x2 = i2.next();
				if (!XMLFragment.s_equal2(x1, x2, false, c, c.getAtomicComparator()))
					return false;
			}

			// Lists of different length fail here. For example, children [x, y] against [x] pass
			// the loop on x, then i1 still has y, which gives false.
			if (!i1.hasNext() && !i2.hasNext()) {
				return true;
			}
			return false;
		}

		// Nodes that are not fact items never match unless they are the same node.
		return false;
	}

	@Override
	public void clear() {

	}

	public static XFNonXDTScenarioAspectTest getInstance() {
		return test;
	}
}
