/*
 * Runs the same one-way partner search from each argument and joins the two results with a
 * short-circuit and, so the reverse search is skipped when the forward one fails.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_u_equal_set extends XFFunction {

	private static final long serialVersionUID = -430999495075420981L;

	/**
	 * Checks that every item of either sequence has some unit-equal partner in the other. The other
	 * sequence is evaluated again from the start for each item.
	 */
	public Item evaluateItem(XPathContext context) throws XPathException {
		return BooleanValue.get(matches(context, argument[0], argument[1]) && matches(context, argument[1], argument[0]));
	}

	/**
	 * For each item of first, scans second from a fresh iterator until a partner turns up. Two
	 * numeric facts pair when uEqual holds, and any two non-numeric facts pair without further
	 * test. A numeric and a non-numeric fact are simply not partners. When both items are nodes, a
	 * non-fact node throws, and pairs that are not both nodes are passed over.
	 */
	private boolean matches(XPathContext context, Expression first, Expression second) throws XPathException {
		SequenceIterator seq1 = first.iterate(context);
		SequenceIterator seq2 = null;
		
		Item item1 = null;
		Item item2 = null;
		
		boolean found = true;
		// Stops at the first item that finds no partner.
		while((item1 = seq1.next()) != null && found) {
			// Because found starts true, an empty first sequence returns true. For example, an
			// empty first sequence against three facts passes this direction and leaves the result
			// to the reverse check.
			found = false;
			seq2 = second.iterate(context);
			while((item2 = seq2.next()) != null && !found) {
			
				if((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)) {
					if(item1 instanceof XBRLFactItem) {
						if(item2 instanceof XBRLFactItem) {
							if(item1 instanceof XBRLFactNumeric && item2 instanceof XBRLFactNumeric) {
								if(((XBRLFactNumeric)item1).uEqual((XBRLFactNumeric)item2)) {
									found = true;
								}
							}
							else if(item1 instanceof XBRLFactNonNumeric && item2 instanceof XBRLFactNonNumeric) {
								found = true;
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
		
			}
		}
		
		return found;
	}

}
