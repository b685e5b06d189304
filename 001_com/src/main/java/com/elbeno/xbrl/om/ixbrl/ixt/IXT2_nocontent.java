package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * <pre>
 * The ixt:nocontent transform is intended for the following use case: 
A preparer wishes to break a requisite disclosure requirement into different facts each of which tag different pieces of the disclosure. 
Not every fact/piece is relevant for every preparer. For those facts that are not relevant, users need to know that the item really is not applicable.
 * </pre>
 */
public class IXT2_nocontent extends IXTForwardBackwardString {

	@Override
	public StringValue forward(String v) throws XPathException {
		return new StringValue("");
	}

	@Override
	public String backward(Item item) throws XPathException {
		if (item != null && item.getStringValue().trim().isEmpty())
			return "No content";
		return null;
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return forward(null);
	}

}
