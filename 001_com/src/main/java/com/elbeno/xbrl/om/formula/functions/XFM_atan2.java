/*
 * Returns the angle in radians of the point given by two numeric arguments, which are passed to
 * Math.atan2 as y, then x.
 */
package com.elbeno.xbrl.om.formula.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class XFM_atan2 extends XFFunction {

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item arg0 = argument[0].evaluateItem(context);
		// Only the first argument is tested for emptiness, before the second is evaluated;
		// atan2(1, 1) gives about 0.785.
		if (arg0 == null) return null;
		Item arg1 = argument[1].evaluateItem(context);
		return new DoubleValue(Math.atan2(((NumericValue) arg0).getDoubleValue(),
				((NumericValue) arg1).getDoubleValue()));
	}

}
