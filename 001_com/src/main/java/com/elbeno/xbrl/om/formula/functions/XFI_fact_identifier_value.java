/*
 * Returns the entity identifier of a fact item's context. The identifier is retyped as xs:token,
 * so callers receive a subtype of string rather than a plain string. Any other item raises
 * XPTY0004, naming the node as prefix:local, or just the local part when there is no prefix.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.StringValue;

public class XFI_fact_identifier_value extends XFFunction {

	private static final long serialVersionUID = -1436232827458137219L;

	public XFI_fact_identifier_value() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		if (item instanceof XBRLFactItem) {
			XBRLEntity entity = ((XBRLFactItem)item).getContext().getEntity();
			// copyAsSubType relabels the identifier's string as xs:token without changing its
			// characters.
			return new StringValue(entity.getIdentifier()).copyAsSubType(BuiltInAtomicType.TOKEN);
		}
	
		String prefix = ((XMLFragment) item).getNodeName().getPrefix();
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (((XMLFragment) item).getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
