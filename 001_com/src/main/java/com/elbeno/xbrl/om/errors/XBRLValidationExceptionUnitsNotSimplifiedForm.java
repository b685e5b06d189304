/*
 * Validation error that formats the given name and the QName, first rendered as text by
 * XMLTools.qnameToString3, into the localized message looked up under the class name.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * Units must be expressed in simplified form
 */
public class XBRLValidationExceptionUnitsNotSimplifiedForm extends
		XBRLValidationException {

	private static final long serialVersionUID = -467203638629842874L;

	/**
	 * @param name 
	 * @param namespace 
	 */
	public XBRLValidationExceptionUnitsNotSimplifiedForm(String name, QName namespace) {
		super(
				573,
				String.format(
						Messages.getString("XBRLValidationExceptionUnitsNotSimplifiedForm"),
						name,
						XMLTools.qnameToString3(namespace)
					)
			);
	}

}
