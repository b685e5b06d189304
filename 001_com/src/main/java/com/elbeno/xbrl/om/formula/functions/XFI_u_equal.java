/*
 * Tests whether two sequences of fact items are unit-equal, reading them pair by pair in step. Two
 * numeric items must be u-equal, two non-numeric items pass without a check, and a numeric paired
 * with a non-numeric gives false. A node that is not a fact item raises XFxfieNodeIsNotXbrlItem. A
 * pair where one side is missing or is not a node gives false.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_u_equal extends XFFunction {

	private static final long serialVersionUID = -5098646296983991593L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator seq1 = argument[0].iterate(context);
		SequenceIterator seq2 = argument[1].iterate(context);

		Item item1 = null;
		Item item2 = null;
		
		// The first failing pair returns at once, so later items in either sequence are never
		// read.
		while((item1 = seq1.next()) != null) {
			item2 = seq2.next();
			if((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)) {
				if(item1 instanceof XBRLFactItem) {
					if(item2 instanceof XBRLFactItem) {
						if(item1 instanceof XBRLFactNumeric && item2 instanceof XBRLFactNumeric) {
							if(! ((XBRLFactNumeric)item1).uEqual((XBRLFactNumeric)item2)) {
								return BooleanValue.FALSE;
							}
						}
						else if(item1 instanceof XBRLFactNonNumeric && item2 instanceof XBRLFactNonNumeric) {

						}
						else {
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
		
		// the first sequence has finished; check whether the second one has too
		if(item1 == null) {
			// One more read from the second sequence tells whether it still has items. For lengths
			// 2 and 3, this read returns the third item and the result is false.
			item2 = seq2.next();
		}
		
		return BooleanValue.get((item1 == null && item2 == null));
	}
	
}
