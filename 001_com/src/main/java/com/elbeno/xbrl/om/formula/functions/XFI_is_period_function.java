/*
 * Shared base for the period-kind tests. Subclasses call getPeriodNode to evaluate the first
 * argument and get it back as an XBRLPeriod, or an XPTY0004 type error.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public abstract class XFI_is_period_function extends XFFunction {

	private static final long serialVersionUID = -6123454101975906837L;

	protected XBRLPeriod getPeriodNode(XPathContext context) throws XPathException {
		XMLFragment xmlNode = (XMLFragment)argument[0].evaluateItem(context);
		XBRLPeriod period;
		// Both the element name and the Java type must match. The error message shows the name as
		// prefix:local, or only local when the prefix is null or empty.
		if (!XBRLPeriod.periodNode.equals(xmlNode.getNodeName()) || !(xmlNode instanceof XBRLPeriod)){
			String prefix = xmlNode.getNodeName().getPrefix();
			String eName = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + xmlNode.getNodeName().getLocalPart();
			throw new XPathException("The node '" + eName + "' is not an XBRL period!", "XPTY0004");
		}
		period = (XBRLPeriod)xmlNode;
		return period;
	}
}
