/*
 * Raises the first numeric argument to the power of the second and returns a double, or an empty
 * result when the first argument is empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class XFM_pow extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item arg0 = argument[0].evaluateItem(context);
		if (arg0 == null) return null;
		Item arg1 = argument[1].evaluateItem(context);
		// An infinite or NaN exponent returns 1 before Math.pow is reached, so pow(2, NaN) gives
		// 1.0 rather than NaN, and pow(2, 3) gives 8.0.
		if (Double.isInfinite(((NumericValue) arg1).getDoubleValue())) return DoubleValue.ONE;
		if (Double.isNaN(((NumericValue) arg1).getDoubleValue())) return DoubleValue.ONE;
		return new DoubleValue(Math.pow(((NumericValue) arg0).getDoubleValue(),
				((NumericValue) arg1).getDoubleValue()));
	}

}
