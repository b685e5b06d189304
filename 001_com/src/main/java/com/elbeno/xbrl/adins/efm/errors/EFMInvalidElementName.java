/*
 * Builds the EFM 60716 error for an element name that repeats one defined in a standard taxonomy
 * schema of the same DTS, and quotes that name.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMInvalidElementName extends EFMValidationException {

	private static final long serialVersionUID = 5677549101962895515L;

	public EFMInvalidElementName(String elementName) {
		super(
				60716,
				"There is a duplicate element definition for elment name '"
						+ elementName
						+ "' EFM Rule 6.7.16 states that the name attribute of an xsd:element must not "
						+ "equal any xsd:element name attribute in a standard taxonomy schema that appears"
						+ " in the same instance DTS.");
	}

}
