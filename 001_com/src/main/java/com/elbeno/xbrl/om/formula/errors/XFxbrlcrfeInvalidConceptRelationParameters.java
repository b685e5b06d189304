/*
 * Wraps a concept-relation parameter failure as a validation exception in the xbrlcrfe namespace.
 * It reuses the wrapped error's local part and keeps that error as the cause.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidConceptRelationParameters;

import javax.xml.namespace.QName;

public class XFxbrlcrfeInvalidConceptRelationParameters extends XFValidationException {

	private static final long serialVersionUID = -3924372975242734000L;

	public XFxbrlcrfeInvalidConceptRelationParameters(XFIEInvalidConceptRelationParameters xfie) {
		// The description is empty, so the detail of the failure lives in the chained xfie cause.
		super(new QName(XBRLCRFE, xfie.getErrorCodeLocalPart(), XBRLCRFEPFX), "", xfie);
	}

}
