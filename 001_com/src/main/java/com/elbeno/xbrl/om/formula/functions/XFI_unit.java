/*
 * Returns the unit of a numeric fact item. A non-numeric fact item gives null, meaning no unit,
 * and any other node raises XPTY0004 naming it as not a numeric fact item.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_unit extends XFFunction {

	private static final long serialVersionUID = -2202248904274435095L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		
		if(item instanceof XBRLFactNumeric) {
			XBRLFactNumeric factNumeric = (XBRLFactNumeric)item;
			return factNumeric.getUnit();
		}
		
		// Numeric facts were handled above, so this branch sees only non-numeric fact items.
		if(item instanceof XBRLFactItem) {
			// fact is not numeric - so there is no unit defined
			return null;
		}
		
		QName fqname = ((XMLFragment)item).getNodeName();
		
		String prefix = fqname.getPrefix();
    	// A prefix of "ex" with local part "x" appears as "ex:x" in the message; with no prefix
    	// only "x" appears.
    	String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
    	String lnameStr = prefixs + fqname.getLocalPart();
    	throw new XPathException("The node '" + lnameStr + "' is not a numeric XBRL Fact item!", "XPTY0004");
		
	}
	
}
