package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * A required aspect value is missing.
 * 
 *
 * XBRLTE Ref ID: missingAspectValue
 *
 */
public class XTxbrlteMissingAspectValue extends XTValidationException {

	private static final long serialVersionUID = -2188891137819582513L;
	
	/**
	 * @param specificationVersion
	 * @param missing
	 */
	public XTxbrlteMissingAspectValue(int specificationVersion,String missing) {
		// Version 1 or 2 picks the error namespace; the message is the template looked up under
		// this class name.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"missingAspectValue",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteMissingAspectValue"));
	}
}
