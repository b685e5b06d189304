/*
 * Returns, as an xs:anyURI, the scheme of the entity in a fact item's context. Any other item
 * raises XPTY0004, with the node named as prefix:local or just the local part. The cast to
 * XMLFragment there assumes every non-fact argument is a fragment.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AnyURIValue;

public class XFI_fact_identifier_scheme extends XFFunction {

	private static final long serialVersionUID = -1436232827458137219L;

	public XFI_fact_identifier_scheme() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		Item item = this.argument[0].evaluateItem(xpc);
		if (item instanceof XBRLFactItem) {
			XBRLEntity entity = ((XBRLFactItem)item).getContext().getEntity();
			// The value is read through the fact's context and entity, so it is shared by every
			// fact using that context.
			return new AnyURIValue(entity.getScheme());
		}
	
		String prefix = ((XMLFragment) item).getNodeName().getPrefix();
		String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + (((XMLFragment) item).getNodeName().getLocalPart());
		throw new XPathException("The node '" + name + "' is not an XBRL Fact item!", "XPTY0004");
	}

}
