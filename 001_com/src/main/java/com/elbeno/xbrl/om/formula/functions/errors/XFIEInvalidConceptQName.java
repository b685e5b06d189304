/*
 * Raises xfie:invalidConceptQName, using the string form of the QNameValue as the message.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.value.QNameValue;

public class XFIEInvalidConceptQName extends XFException  {
	private static final long serialVersionUID = 5640446695809955186L;

	public XFIEInvalidConceptQName(QNameValue qname) {
		super(new QName(XBRLFIE, "invalidConceptQName", XBRLFIEPFX), qname.toString()) ;
	}
}
