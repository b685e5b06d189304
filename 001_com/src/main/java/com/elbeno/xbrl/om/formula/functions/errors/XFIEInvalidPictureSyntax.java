/*
 * Raises xfie:invalidPictureSyntax and passes the caller's message through unchanged.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEInvalidPictureSyntax  extends XFException {
	private static final long serialVersionUID = -1505663957615645732L;

	public XFIEInvalidPictureSyntax(String message) {
		super(new QName(XBRLFIE, "invalidPictureSyntax" , XBRLFIEPFX), message) ;
	}
}
