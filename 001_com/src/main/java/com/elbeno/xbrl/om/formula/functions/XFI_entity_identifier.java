package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLEntity;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * XPath extension function: FunctionDeclaration#XFI_entity_identifier:
 * Returns the identifier container of the XBRL entity node. If node
 * is not an XBRL entity node, then raises a F#xpty0004 dynamic error.
 * 
 */
public class XFI_entity_identifier extends XFFunction {

	private static final long serialVersionUID = 1137600169118302460L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {
		
		Item xbrlNode = argument[0].evaluateItem(context);
		XMLFragment xbrlNodeFragment = (XMLFragment)xbrlNode;
		
		// The check is on the element name, not the Java type, so any node without the entity name
		// raises XPTY0004.
		if (!(XBRLEntity.entity.equals(xbrlNodeFragment.getNodeName()))){ // not entity
			String cnp = ((XMLFragment) xbrlNode).getNodeName().getPrefix();
			String cn = ((cnp == null || cnp.length() == 0) ? "" : (cnp + ":")) + ((XMLFragment) xbrlNode).getNodeName().getLocalPart();
			throw new XPathException("The node '" + cn + "' is not an XBRL Entity!", "XPTY0004");			
		}
		
		if (xbrlNode instanceof XBRLEntity){
			return ((XBRLEntity)xbrlNode).getIdentifierNode();
		}
		// A node with the entity name that is not an XBRLEntity yields null, which is the empty
		// sequence.
		return null;
	}
}
