/*
 * Raises xfie:invalidDimensionQName with the dimension written as prefix:localPart as the message.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEInvalidDimensionQName extends XFException {
	private static final long serialVersionUID = -3907548867998003466L;

	public XFIEInvalidDimensionQName(QName dimension) {
		super(new QName(XBRLFIE, "invalidDimensionQName" , XBRLFIEPFX), dimension.getPrefix() + ":" + dimension.getLocalPart()) ;
	}
}
