/*
 * Compares two nodes with XMLFragment.s_equal2 using the container's atomic comparator. Before the
 * call, the container's x-equal property is switched to FORMULA_COMPLIANT whenever it holds any
 * other value.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_nodes_correspond extends XFFunction {
	private static final long serialVersionUID = -6493672988659004459L;

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item compareItem = argument[0].evaluateItem(context);
		Item baseItem = argument[1].evaluateItem(context);
		DTSContainer dtsContainer = getDTSContainer();

		String xEqualFxc = dtsContainer.getProperties().getProperty("http://www.reportingstandard.com/properties/x-equal", "XBRL_COMPLIANT");
		// When the property is unset it reads as XBRL_COMPLIANT. In that case it is set for the
		// call and afterwards set to XBRL_COMPLIANT, not removed.
		boolean restore = !xEqualFxc.equals("FORMULA_COMPLIANT"); 
		if (restore){
			dtsContainer.getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", "FORMULA_COMPLIANT");
		}
		try {
			boolean boolEqual = XMLFragment.s_equal2(compareItem, baseItem, false, dtsContainer, dtsContainer.getAtomicComparator());
			return BooleanValue.get(boolEqual);
		} finally {
			if (restore){
				dtsContainer.getProperties().setProperty("http://www.reportingstandard.com/properties/x-equal", xEqualFxc);
			}
		}
	}

}
