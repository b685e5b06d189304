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

/**
 * Compares two sequences item by item, pairing them by position. Each pair must be two XBRL fact
 * items that pass cEqual, share the same parent node and, when numeric, pass uEqual. Two empty
 * sequences give true.
 */
public class XFI_pcu_equal extends XFFunction {

	private static final long serialVersionUID = 5742186230787885069L;
	
	public XFI_pcu_equal() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator iter1 = argument[0].iterate(context);
		SequenceIterator iter2 = argument[1].iterate(context);
		Item item1 = null;
		Item item2 = null;
		while ((item1 = iter1.next()) != null){
			// A shorter second sequence yields null here, which fails the NodeInfo test below and
			// gives false.
			item2 = iter2.next();
			if ((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)) {
				// The parameters must be XBRL Items
				if (!(item1 instanceof XBRLFactItem)) throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item1);
				if (!(item2 instanceof XBRLFactItem)) throw new XFxfieNodeIsNotXbrlItem((NodeInfo)item2);
				XBRLFactItem f1,f2;
				f1 = (XBRLFactItem ) item1;
				f2 = (XBRLFactItem ) item2;
				// Both are XBRL Items but the concept may be different
				if (!f1.cEqual(f2)) return BooleanValue.FALSE;
				// Now the two items have an equal concept
				if (!f1.getParent().isSameNodeInfo(f2.getParent()))  return BooleanValue.FALSE;
				// Now the two item belong to the same fact
				if ((f1 instanceof XBRLFactNumeric) && (f2 instanceof XBRLFactNumeric)) {
					// Now both items are numeric and have the same fact
					if (!((XBRLFactNumeric) f1).uEqual((XBRLFactNumeric) f2)) return BooleanValue.FALSE;
				} else if ((f1 instanceof XBRLFactNonNumeric) && (f2 instanceof XBRLFactNonNumeric)){
					// Now both items are string values and have the same fact
				} else {
					// Both item are not of the same XBRL item type, is it possible ???
					return BooleanValue.FALSE;
				}
			} else {
				return BooleanValue.FALSE;
			}
		}
		if (iter2.next() != null) return BooleanValue.FALSE;
		return BooleanValue.TRUE;
	}	

}
