/*
 * Singleton test for the complete scenario aspect. Two fact items match when they share a context
 * object, or when their scenarios have pairwise equal child elements in the same order. A missing
 * scenario counts as empty. Nodes that are not fact items match only when they are the same
 * object.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.util.EmptyIterator;

import java.util.Iterator;

import net.sf.saxon.om.NodeInfo;

public class XFCompleteScenarioAspectTest extends XFAspectTestBase {

	private static XFCompleteScenarioAspectTest test = new XFCompleteScenarioAspectTest(); 
	private XFCompleteScenarioAspectTest() {}
	
	@Override
	public void clear() {
	}

	@Override
	public boolean equivalentValues(NodeInfo ni1, NodeInfo ni2) {
		if (ni1 == ni2) return true;
		if (!(ni1 instanceof XBRLFactItem) || !(ni2 instanceof XBRLFactItem))
			return false;
		
		XBRLContext c1 = ((XBRLFactItem) ni1).getContext();
		XBRLContext c2 = ((XBRLFactItem) ni2).getContext();
		// The same context object implies the same scenario, so the element walk is skipped.
		if (c1 == c2) return true;
		
		XBRLScenario s1 = c1.getScenario();
		XBRLScenario s2 = c2.getScenario();
		// we have to descend to Scenario of c1 and c2
		Iterator<XMLFragment> iter1, iter2;
		if (s1 == null) 
			iter1 = EmptyIterator.newInstance(); 
		else 
			iter1 = s1.getElements();

		if (s2 == null) 
			iter2 = EmptyIterator.newInstance(); 
		else 
			iter2 = s2.getElements();
		
		DTSContainer dtsc = c1.getContainer();
		// Elements are compared by position using the first context's DTS container and its atomic
		// comparator. Lengths must match: with 2 elements against 3, the loop ends without a
		// mismatch but the final check returns false.
		while (iter1.hasNext() && iter2.hasNext()) {
			if (!XMLFragment.s_equal2(iter1.next(), iter2.next(), false, dtsc, dtsc.getAtomicComparator())) 
				return false;
		}
		return !iter1.hasNext() && !iter2.hasNext(); 
	}

	public static XFCompleteScenarioAspectTest getInstance() {
		return test;
	}
}
