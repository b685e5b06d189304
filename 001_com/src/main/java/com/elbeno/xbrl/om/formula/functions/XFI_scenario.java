/*
 * Returns the scenario element from the context of the fact item given as the first argument. Any
 * other item raises an XPathException with code XPTY0004 that names the node by its prefixed name,
 * or by its bare local name when it has no prefix.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_scenario extends XFFunction {

	private static final long serialVersionUID = 856369770214485041L;

	public XFI_scenario() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		if (item instanceof XBRLFactItem){
			return ((XBRLFactItem) item).getContext().getScenario();		
		} else {
			// The cast to XMLFragment expects any non-fact argument to be a node of that type.
			String prefix = ((XMLFragment) item).getNodeName().getPrefix();
			String qname = ((prefix == null || prefix.length()==0)?"":(prefix + ":"))  + ((XMLFragment) item).getNodeName().getLocalPart();
			throw new XPathException("The node '" + qname + "' is not an XBRL Fact item!", "XPTY0004");
		}
	}

}
