/*
 * Tells whether two XBRL fact items are duplicates, passing the comparison to the first item's
 * isDuplicate and wrapping the answer as an XPath boolean.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * XPath extension function: FunctionDeclaration#XFI_duplicate_item:
 * Returns true if the two XBRL item nodes are duplicate items
 * (ie, they are the same for all its important properties).
 * 
 */
public class XFI_duplicate_item extends XFFunction {

	private static final long serialVersionUID = -4745011923251806973L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
	
		Item xbrlNode = argument[0].evaluateItem(context);
		// A non-item raises XPTY0004 naming the node with its prefix when it has one: prefix xbrli
		// with local name context gives 'xbrli:context', and an empty prefix gives just 'context'.
		if (!(xbrlNode instanceof XBRLFactItem)) {
			String cnp = ((XMLFragment) xbrlNode).getNodeName().getPrefix();
			String cn = ((cnp == null || cnp.length() == 0) ? "" : (cnp + ":")) + ((XMLFragment) xbrlNode).getNodeName().getLocalPart();
			throw new XPathException("The node '" + cn + "' is not an XBRL Fact item!", "XPTY0004");
		}
		// The second argument is evaluated only after the first has passed its check, so a bad
		// first node fails before the second is touched.
		Item xbrlNodeOther = argument[1].evaluateItem(context);
		if (!(xbrlNodeOther instanceof XBRLFactItem)) {
			String cnp = ((XMLFragment) xbrlNodeOther).getNodeName().getPrefix();
			String cn = ((cnp == null || cnp.length() == 0) ? "" : (cnp + ":")) + ((XMLFragment) xbrlNodeOther).getNodeName().getLocalPart();
			throw new XPathException("The node '" + cn + "' is not an XBRL Fact item!", "XPTY0004");
		}
		return BooleanValue.get(((XBRLFactItem)xbrlNode).isDuplicate((XBRLFactItem)xbrlNodeOther));

	}
}
