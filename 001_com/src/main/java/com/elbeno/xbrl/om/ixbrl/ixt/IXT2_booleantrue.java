/*
 * Implements booleantrue, which yields xs:boolean true whatever its argument holds, and maps that
 * value back to the text "True".
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class IXT2_booleantrue extends IXTForwardBackwardBoolean {

	@Override
	public BooleanValue forward(String s) throws XPathException {

		return BooleanValue.TRUE;

	}

	@Override
	public String backward(Item object) throws XPathException {

		// This is a reference comparison: only the shared BooleanValue.TRUE instance gives "True",
		// and any other item returns null.
		if (object == BooleanValue.TRUE) {

			return "True";

		}

		return null;

	}

	/**
	 * The argument is never evaluated, because forward ignores its input.
	 */
	@Override
	public Item evaluateItem(XPathContext v) throws XPathException {

		return this.forward(null);

	}

}
