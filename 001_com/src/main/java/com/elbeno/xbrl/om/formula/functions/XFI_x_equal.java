package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

public class XFI_x_equal extends XFFunction {

	private static final long serialVersionUID = 5136928130659716713L;

	/**
	 * Pairwise x-equality under the container's x-equal mode: atomic values compare directly,
	 * nodes by their typed value. A kind mismatch gives false, and so does a second sequence
	 * shorter or longer than the first.
	 */
	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator seq1 = argument[0].iterate(context);
		SequenceIterator seq2 = argument[1].iterate(context);
		
		Item item1 = null;
		Item item2 = null;
		
    	boolean xEqualMode = getDTSContainer().xEqualMode();

		while((item1 = seq1.next()) != null) {
			item2 = seq2.next();
			
			if(item1 instanceof AtomicValue) {
				if(item2 instanceof AtomicValue) {
					if(! XMLFragment.xEqual((AtomicValue)item1, (AtomicValue)item2, xEqualMode)) {
						return BooleanValue.FALSE; 
					}
				}
				else {
					return BooleanValue.FALSE; 
				}
			}
			else {
				if((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)) {
					// The cast expects each node to atomize to a single atomic value.
					AtomicValue av1 = (AtomicValue)((NodeInfo)item1).atomize();
					AtomicValue av2 = (AtomicValue)((NodeInfo)item2).atomize();
					
					if(! XMLFragment.xEqual(av1, av2, xEqualMode)) {
						return BooleanValue.FALSE; 
					}
				}
				else {
					// sequences are of different lengths, or they are atomic.
					return BooleanValue.FALSE;
				}
			}
		}
		
		// One extra read confirms the second sequence has no items left over.
		if(seq2.next() != null) {
			return BooleanValue.FALSE;
		}
		
		return BooleanValue.TRUE;
	}
	
	
}
