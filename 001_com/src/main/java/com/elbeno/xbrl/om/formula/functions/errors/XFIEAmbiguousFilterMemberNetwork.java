/*
 * Raises xfie:ambiguousFilterMemberNetwork and passes the caller's message through unchanged.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEAmbiguousFilterMemberNetwork extends XFException {
	private static final long serialVersionUID = -5189183846039139290L;

	public XFIEAmbiguousFilterMemberNetwork(String message) {
		super(new QName(XBRLFIE, "ambiguousFilterMemberNetwork", XBRLFIEPFX), message) ;
	}
}
