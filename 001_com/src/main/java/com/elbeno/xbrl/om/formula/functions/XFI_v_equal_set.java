package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_v_equal_set extends XFFunction {

	private static final long serialVersionUID = 3939286979254010945L;

	/**
	 * True when each fact of the first sequence is v-equal to some fact of the second. The second
	 * sequence is evaluated again from the start for every item. An empty first sequence gives
	 * true.
	 */
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator seq1 = argument[0].iterate(context);
		SequenceIterator seq2 = null;
		
		Item item1 = null;
		Item item2 = null;
		
		boolean found = true;
		while((item1 = seq1.next()) != null && found) {
			// Non-node items on either side are passed over, so they neither match nor fail.
			if((item1 instanceof NodeInfo)) {
				if(item1 instanceof XBRLFactItem) {
					seq2 = argument[1].iterate(context);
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
		
		return BooleanValue.get(found);
	}

}
