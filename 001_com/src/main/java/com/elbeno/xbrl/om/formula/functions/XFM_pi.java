/*
 * Returns the constant pi as a double; it takes no arguments and does not read the context.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;

public class XFM_pi extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return new DoubleValue(Math.PI);
	}

}
