/*
 * Implements a helper that compares two node sequences item by item with XMLFragment.s_equal2,
 * using the container's atomic comparator. It returns true only when both have the same length and
 * every pair is equal, so two empty sequences give true.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class RS_NonXDTScenarioSegmentAspectTestHelper extends XFFunction {

	private static final long serialVersionUID = -6617940996138279848L;


	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {
		SequenceIterator secLeft = argument[0].iterate(c);  
		SequenceIterator secRight = argument[1].iterate(c);
			
		Item left = secLeft.next();
		Item right = secRight.next();
		
		// pairwise comparison of both sequences
		while(!(left == null && right == null)) {
			// One sequence ending before the other means different lengths, so the result is
			// false.
			if (left == null || right == null) return BooleanValue.FALSE;
			if (left instanceof Item && right instanceof Item){
				DTSContainer container = this.getDTSContainer();
				if (!XMLFragment.s_equal2(left, right, false, container, container.getAtomicComparator()))
					return BooleanValue.FALSE;				
			} else
				throw new XPathException("Items are not comparable nodes!");
			
			left = secLeft.next();
			right = secRight.next();
		}
		return BooleanValue.TRUE;

	}	
	
}
