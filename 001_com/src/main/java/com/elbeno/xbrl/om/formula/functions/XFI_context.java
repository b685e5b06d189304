/*
 * Returns the context of the XBRL fact given as the first argument; any other node raises
 * XPTY0004, with the node's name in the message.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_context extends XFFunction
{
	private static final long serialVersionUID = 1565514848204225312L;
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException
	{
	    Item item = argument[0].evaluateItem(context);
	    if (item instanceof XBRLFactItem)
	    	return ((XBRLFactItem)item).getContext();
	    else
	    {
	        String prefix = ((XMLFragment)item).getNodeName().getPrefix();
	        // Gives "prefix:local", or only the local part when the prefix is null or empty; for
	        // example "xbrli:unit" or "unit".
	        String name = ((prefix == null || prefix.length() == 0) ? "" : (prefix + ":")) + ((XMLFragment)item).getNodeName().getLocalPart();

	    	throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	    }
	}
}
