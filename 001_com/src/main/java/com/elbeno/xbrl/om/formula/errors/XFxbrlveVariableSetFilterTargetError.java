/*
 * Reports xbrlve:variableSetFilterTargetError for a relationship and the fragment it points at.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import javax.xml.namespace.QName;

/**
 * Validation exception for the xbrlve:variableSetFilterTargetError error
 *
 */
public class XFxbrlveVariableSetFilterTargetError extends XFValidationException {
	private static final long serialVersionUID = -6023026935726936986L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveVariableSetFilterTargetError (XBRLRelationship rel, XMLFragment elt) {
		// toString is called explicitly on rel and elt to fill the bundle's String.format pattern,
		// so both must be non-null or construction throws a NullPointerException.
		super(new QName("http://xbrl.org/2008/variable/error", "variableSetFilterTargetError", "xbrlve"), String.format(Messages.getString("XFxbrlveVariableSetFilterTargetError"), rel.toString(), elt.toString()));
	}
}
