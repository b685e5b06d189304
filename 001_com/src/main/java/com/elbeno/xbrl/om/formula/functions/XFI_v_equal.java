/*
 * Tests whether two sequences of fact items are value-equal, applying vEqual to each pair read in
 * step. The first unequal pair, or a pair where either side is missing or not a node, returns
 * false; a node that is not a fact item raises XFxfieNodeIsNotXbrlItem.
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

public class XFI_v_equal extends XFFunction {

	private static final long serialVersionUID = -883803463473950874L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator seq1 = argument[0].iterate(context);
		SequenceIterator seq2 = argument[1].iterate(context);
		
		Item item1 = null;
		Item item2 = null;
		
		// For lengths 2 and 2, the loop ends with item1 null and the extra read below returns
		// null, giving true. For lengths 2 and 3, that read finds a third item and gives false.
		while((item1 = seq1.next()) != null) {
			item2 = seq2.next();
			if((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)) {
				if(item1 instanceof XBRLFactItem) {
					if(item2 instanceof XBRLFactItem) {
						if(! ((XBRLFactItem)item1).vEqual((XBRLFactItem)item2)) {
							return BooleanValue.FALSE;
						}
					}
					else {
						throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item2);
					}
				}
				else {
					throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item1);
				}
			}
			else {
				// sequences are of different lengths
				return BooleanValue.FALSE;
			}
		}
		
		// check if both sequences hasn't finished
		// One extra read; it must come back empty for a true result.
		item2 = seq2.next();
		
		return BooleanValue.get((item1 == null && item2 == null));
	}

}
