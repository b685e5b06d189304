/*
 * Reports a dimension repeated within one instance, under the xbrldi error namespace. The message
 * gets the given id and the origin QName, rendered as prefix:local by the base helper.
 */
package com.elbeno.xbrl.om.xdt.errors;

import javax.xml.namespace.QName;

public class XDTRepeatedDimensionInInstanceError extends XDTRuntimeException {
	private static final long serialVersionUID = -2276186079536227341L;
	public static final QName qError = new QName(XDTRuntimeException.XBRLDIE, "RepeatedDimensionInInstanceError");

	public XDTRepeatedDimensionInInstanceError(String id, QName qNameOrigin) {
		super(qError, String.format(Messages.getString("RepeatedDimensionInInstanceError"), id, getQNameString(qNameOrigin)));
	}
}
