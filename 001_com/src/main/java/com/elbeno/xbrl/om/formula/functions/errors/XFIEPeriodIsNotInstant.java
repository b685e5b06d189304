/*
 * Raises xfie:PeriodIsNotInstant with the supplied period name as the whole message.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEPeriodIsNotInstant extends XFException {
	private static final long serialVersionUID = -1628213045386764603L;

	public XFIEPeriodIsNotInstant(String periodName) {
		super(new QName(XBRLFIE, "PeriodIsNotInstant" , XBRLFIEPFX), periodName) ;
	}
}
