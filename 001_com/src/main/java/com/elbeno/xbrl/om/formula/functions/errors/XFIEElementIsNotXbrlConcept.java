/*
 * Raises xfie:ElementIsNotXbrlConcept with the element name as prefix:localPart, keeping the colon
 * even when the prefix is empty.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import javax.xml.namespace.QName;

public class XFIEElementIsNotXbrlConcept  extends XFException {
	private static final long serialVersionUID = -8511310483405956982L;

	public XFIEElementIsNotXbrlConcept(QName elementName) {
		super(new QName(XBRLFIE, "ElementIsNotXbrlConcept", XBRLFIEPFX), elementName.getPrefix() + ":" + elementName.getLocalPart()) ;
	}
}
