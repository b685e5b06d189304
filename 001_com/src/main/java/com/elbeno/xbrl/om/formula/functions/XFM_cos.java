/*
 * Returns the cosine of one numeric argument, taken in radians, as a double, or an empty result
 * when the argument is empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class XFM_cos extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item arg0 = argument[0].evaluateItem(context);
		if (arg0 == null) return null;
		// An infinite or NaN input gives NaN, as Math.cos does.
		return new DoubleValue(Math.cos(((NumericValue) arg0).getDoubleValue()));
	}

}
