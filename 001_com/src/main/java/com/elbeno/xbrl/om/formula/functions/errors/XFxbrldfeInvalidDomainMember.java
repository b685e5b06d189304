/*
 * Raises xbrldfe:invalidDomainMember with a fixed message; the constructor takes no details about
 * the member.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFxbrldfeInvalidDomainMember extends XFException {
	private static final long serialVersionUID = -6550229080697981041L;

	public XFxbrldfeInvalidDomainMember() {
		super(new QName(XBRLDFE, "invalidDomainMember", XBRLDFEPFX), "QName is not a dimension member") ;
	}
}
