/*
 * Returns the square root of one numeric argument as a double, or an empty result when the
 * argument is empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class XFM_sqrt extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item arg0 = argument[0].evaluateItem(context);
		if (arg0 == null) return null;
		// Negative inputs give NaN; for example, sqrt(9) gives 3.0.
		return new DoubleValue(Math.sqrt(((NumericValue) arg0).getDoubleValue()));
	}

}
