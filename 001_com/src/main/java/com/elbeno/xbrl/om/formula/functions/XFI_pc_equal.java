/*
 * Tests two node sequences pair by pair. Each pair must be fact items that are equal by cEqual and
 * share the same parent node. A node in a pair that is not a fact item raises
 * XFxfieNodeIsNotXbrlItem.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_pc_equal extends XFFunction {
	private static final long serialVersionUID = 5742186230787885069L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		//TODO name space check
		
		SequenceIterator compareIter = argument[0].iterate(context);
		SequenceIterator baseIter = argument[1].iterate(context);
		XBRLFactItem compareFact = null;
		XBRLFactItem baseFact = null;
		Item compareNode;
		// Sequences are compared pairwise. A non-node, or sequences of different length, answers
		// false; two empty sequences answer true.
		while( (compareNode = compareIter.next()) != null){
			Item baseNode = baseIter.next();
			if (!(compareNode instanceof NodeInfo) || !(baseNode instanceof NodeInfo)){
				return BooleanValue.FALSE;
			}
			
			// Non-item nodes are reported for the compare side first and then the base side, so a
			// pair that fails on both sides names the compare node.
			if (compareNode instanceof XBRLFactItem){
				compareFact = (XBRLFactItem)compareNode;
			} else {
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo)compareNode);
			}
			if (baseNode instanceof XBRLFactItem){
				baseFact = (XBRLFactItem)baseNode;
			} else {
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo)baseNode);
			}
			
			// cEqual is tested before the parent check, so the two facts must agree on it and also
			// sit under the same parent for the loop to continue.
			if (!compareFact.cEqual(baseFact)) return BooleanValue.FALSE;
			// TODO kann so nicht sein, z.B. p-equal(<test:a>1</test:a>, <test2:a>1</test2:a>) -> true, bei pc-equal falsch
			if (!((NodeInfo)compareNode).getParent().isSameNodeInfo(((NodeInfo)baseNode).getParent())){
				return BooleanValue.FALSE;
			}
		}
		if (baseIter.next() != null){
			return BooleanValue.FALSE;
		}
		return BooleanValue.TRUE;
	}

}
