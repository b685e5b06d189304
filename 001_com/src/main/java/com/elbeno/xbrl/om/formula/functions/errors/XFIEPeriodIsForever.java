/*
 * Raises xfie:PeriodIsForever with the supplied period name as the message.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEPeriodIsForever extends XFException {
	private static final long serialVersionUID = -1628213045386764603L;

	public XFIEPeriodIsForever(String periodName) {
		super(new QName(XBRLFIE, "PeriodIsForever" , XBRLFIEPFX), periodName) ;
	}
}
