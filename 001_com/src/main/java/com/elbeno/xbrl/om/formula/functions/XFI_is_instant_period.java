/*
 * Reports whether a period node, validated by the inherited getPeriodNode, contains an instant
 * child element in the XBRL 2003 instance namespace.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_is_instant_period extends XFI_is_period_function {

	private static final long serialVersionUID = -3729538817963401158L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLPeriod period = getPeriodNode(context);
		// Only the presence of the child is tested; its content is not read.
		return BooleanValue.get(period.getElement("instant", "http://www.xbrl.org/2003/instance") != null);
	}

}
