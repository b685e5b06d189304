/*
 * Returns the value of a measure element as an Item, after checking that the argument node's name
 * equals XBRLMeasure.measure.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLMeasure;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class XFI_measure_name extends XFFunction {
	private static final long serialVersionUID = 2745907289618836526L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		XMLFragment xmlNode = (XMLFragment)item;
		
		// Only the element name is compared, not the Java type. A mismatch raises XPTY0004 naming
		// the node as prefix:local.
		if (!XBRLMeasure.measure.equals(xmlNode.getNodeName()) ){
			String prefix = xmlNode.getNodeName().getPrefix();
			String eName = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + xmlNode.getNodeName().getLocalPart();
			throw new XPathException("The node '" + eName + "' is not an xbrl measure!", "XPTY0004");
		}
		// The fragment's underlying value is returned as it is, cast to Item.
		return (Item) xmlNode.getValue().getUnderlyingValue();
	}
}
