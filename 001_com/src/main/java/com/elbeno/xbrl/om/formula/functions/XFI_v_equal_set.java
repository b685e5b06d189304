/*
 * Runs one partner search from each argument and combines the results with a short-circuit and, so
 * the reverse search is skipped when the forward one fails.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_v_equal_set extends XFFunction {

	private static final long serialVersionUID = 3939286979254010945L;

	/**
	 * True when each fact of either sequence is v-equal to some fact of the other. The other
	 * sequence is evaluated again from the start for every item.
	 */
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return BooleanValue.get(matches(context, argument[0], argument[1]) && matches(context, argument[1], argument[0]));
	}

	/**
	 * For each fact of first, opens a fresh iterator over second and stops at the first v-equal
	 * fact; an empty first sequence gives true. A node on either side that is not a fact item
	 * throws XFxfieNodeIsNotXbrlItem. Items that are not nodes are passed over and leave found as
	 * it was.
	 */
	private boolean matches(XPathContext context, Expression first, Expression second) throws XPathException {
		SequenceIterator seq1 = first.iterate(context);
		SequenceIterator seq2 = null;
		
		Item item1 = null;
		Item item2 = null;
		
		boolean found = true;
		// The outer loop ends as soon as one fact finds no partner, so later facts of first are
		// never compared.
		while((item1 = seq1.next()) != null && found) {
			if((item1 instanceof NodeInfo)) {
				if(item1 instanceof XBRLFactItem) {
					seq2 = second.iterate(context);
					found = false;
					while((item2 = seq2.next()) != null && !found) {
						if((item2 instanceof NodeInfo)) {
							if((item2 instanceof XBRLFactItem)) {
								if(((XBRLFactItem)item1).vEqual((XBRLFactItem)item2)) {
									found = true;
								}
							}
							else {
								throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item2);
							}
						}
					}
				}
				else  {
					throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item1);
				}
			}
				
		}
		
		return found;
	}

}
