/*
 * Builds the EFM 60729 error for an element or type name reported as longer than 200 UTF-8 bytes.
 * The message starts with the taxonomy text from txString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMInvalidTypeOrElementName extends EFMValidationException {

	private static final long serialVersionUID = 7840587459267869441L;

	public EFMInvalidTypeOrElementName(XBRLTaxonomy taxonomy, String name) {
		super(60729, txString(taxonomy) + "Contains an invalid type definition for "+name+". EFM rule 6.7.29 " +
				"states that the content of an xsd:element, xsd:complexType, or xsd:simpleType " +
				"name attribute in UTF-8 must not exceed 200 bytes in length.");
	}

}
