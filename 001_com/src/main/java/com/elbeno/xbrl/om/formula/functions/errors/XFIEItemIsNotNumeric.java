/*
 * Raises xfie:ItemIsNotNumeric and names the offending fact by its getFriendlyName value.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import com.elbeno.xbrl.om.instance.XBRLFact;

import javax.xml.namespace.QName;

public class XFIEItemIsNotNumeric extends XFException {
	private static final long serialVersionUID = -4268793991837782314L;

	public XFIEItemIsNotNumeric(XBRLFact fact) {
		super(new QName(XBRLFIE, "ItemIsNotNumeric" , XBRLFIEPFX), fact.getFriendlyName()) ;
	}
}
