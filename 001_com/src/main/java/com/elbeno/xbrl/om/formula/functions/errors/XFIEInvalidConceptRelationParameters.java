/*
 * Raises xfie:InvalidConceptRelationParameters with a fixed English message. One constructor
 * covers an axis value that is not accepted; the other covers a generations value on an axis that
 * requires 1.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationshipsBase;

import javax.xml.namespace.QName;

public class XFIEInvalidConceptRelationParameters extends XFException  {
	private static final long serialVersionUID = 2433653141339750213L;

	public XFIEInvalidConceptRelationParameters(String message) {
		super(new QName(XBRLFIE, "InvalidConceptRelationParameters" , XBRLFIEPFX), "'" + message + "' is an invalid value for axis parameter in a xfie:concept-relations function.") ;
	}

	public XFIEInvalidConceptRelationParameters(int value, RC_XFI_concept_relationshipsBase.Axis function) {
		// The axis is rendered through its toString; for example, a value of 2 gives a message
		// ending "The value is '2' is not valid."
		super(new QName(XBRLFIE, "InvalidConceptRelationParameters" , XBRLFIEPFX), "'" + function + "' requires 1 as value on the generations parameter. The value is '" + value + "' is not valid.") ;
	}
}
