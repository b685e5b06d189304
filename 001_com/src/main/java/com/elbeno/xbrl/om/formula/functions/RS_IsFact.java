/*
 * Implements is-fact, returning true only when its single optional argument is an XBRLFactItem; an
 * empty argument yields false.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class RS_IsFact extends XFFunction {

	private static final long serialVersionUID = 8126575727025499919L;

	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {
		return BooleanValue.get(argument[0].evaluateItem(c) instanceof XBRLFactItem);
	}
	
}
