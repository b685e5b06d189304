package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * XPath extension function: FunctionDeclaration#XFI_entity:
 * Returns the entity container of the XBRL fact item node,
 * as obtained from the context declaration represented by an
 * element node. If node is not an XBRL fact item node, raises
 * an F#xpty0004 dynamic error.
 * 
 */
public class XFI_entity extends XFFunction {

	private static final long serialVersionUID = 9172723897096845352L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item xbrlNode = argument[0].evaluateItem(context);
		//if content of variable is XBRL Fact just return its entity
		if (xbrlNode instanceof XBRLFactItem) {
			// Any fact item yields its context's entity.
			return ((XBRLFactItem)xbrlNode).getContext().getEntity();
		}
		// Any other node raises XPTY0004. The message names the node as prefix:local, or local
		// alone when there is no prefix.
		String cnp = ((XMLFragment) xbrlNode).getNodeName().getPrefix();
		String cn = ((cnp == null || cnp.length() == 0) ? "" : (cnp + ":")) + ((XMLFragment) xbrlNode).getNodeName().getLocalPart();
		throw new XPathException("The node '" + cn + "' is not an XBRL Fact item!", "XPTY0004");
	}
}
