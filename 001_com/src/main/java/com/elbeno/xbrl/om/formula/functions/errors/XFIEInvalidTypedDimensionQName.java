/*
 * Raises xfie:invalidTypedDimensionQName with the message prefix:localPart, keeping the colon even
 * when the prefix is empty.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEInvalidTypedDimensionQName extends XFException {
	private static final long serialVersionUID = 5085631387710009797L;

	public XFIEInvalidTypedDimensionQName(QName dimension) {
		super(new QName(XBRLFIE, "invalidTypedDimensionQName" , XBRLFIEPFX), dimension.getPrefix() + ":" + dimension.getLocalPart()) ;
	}
}
