/*
 * Returns the segment of the entity in a fact item's context, reached by going from the item to
 * its context and then to its entity; any other argument raises an XPTY0004 error naming the node.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_segment extends XFFunction {

	private static final long serialVersionUID = -5544422114267104576L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		
		if(item instanceof XBRLFactItem) {
			XBRLFactItem xbrlFactItem = (XBRLFactItem)item;
			return xbrlFactItem.getContext().getEntity().getSegment();
		}
		
		String prefix = ((XMLFragment)item).getNodeName().getPrefix();
		// A non-empty prefix becomes "prefix:", so prefix "ex" and local name "x" give "ex:x"; a
		// null or empty prefix leaves just "x".
		String prefixs = (prefix != null && prefix.length() != 0) ? prefix + ":" : "";
		String lnameStr = prefixs + ((XMLFragment)item).getNodeName().getLocalPart();
		throw new XPathException("The node '" + lnameStr + "' is not an XBRL Fact item!", "XPTY0004");                    
	}

}
