/*
 * Returns ten raised to one numeric argument as a double, or an empty result when the argument is
 * empty.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class XFM_exp10 extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item arg0 = argument[0].evaluateItem(context);
		if (arg0 == null) return null;
		// For example, exp10(2) gives 100.0 and exp10(-1) gives 0.1.
		return new DoubleValue(Math.pow(10.0,((NumericValue) arg0).getDoubleValue()));
	}

}
