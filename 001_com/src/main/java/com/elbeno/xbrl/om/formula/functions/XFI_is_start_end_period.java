/*
 * Reports whether a period node, checked by getPeriodNode, has a startDate child in the XBRL 2003
 * instance namespace.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_is_start_end_period extends XFI_is_period_function {
	private static final long serialVersionUID = -7587465399375201768L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLPeriod period = getPeriodNode(context);
		// Only startDate is looked for; an endDate child is not checked.
		return BooleanValue.get(period.getElement("startDate", "http://www.xbrl.org/2003/instance") != null);
	}

}
