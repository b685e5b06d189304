/*
 * Reports xbrlve:duplicateVariableNames for a variable set. The message is built inline rather
 * than taken from the Messages bundle.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.s9api.QName;

/**
 * Validation exception for the xbrlve:duplicateVariableNames error
 *
 */
public class XFxbrlveDuplicateVariableNames extends XFValidationException {
	private static final long serialVersionUID = 4658686411574178552L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveDuplicateVariableNames (XBRLVariableSetResource varSet, QName name) {
		// The error code is written as a fully qualified javax QName because the imported QName is
		// the Saxon one. The variable name is converted with XMLTools.javaxQName, then rendered by
		// qnameToString2, and the variable set's resource identifier follows it.
		super(new javax.xml.namespace.QName("http://xbrl.org/2008/variable/error", "duplicateVariableNames", "xbrlve"), "Duplicate variable name " + XMLTools.qnameToString2(XMLTools.javaxQName(name)) + " in variable set " + XBRLResource.getResourceIdentifier(varSet));
	}
}
