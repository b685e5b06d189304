/*
 * Builds the EFM 60730 error for a targetNamespace, roleURI or arcroleURI longer than 255 UTF-8
 * bytes. The message quotes only the URI string.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMInvalidURILength extends EFMValidationException {

	private static final long serialVersionUID = 7860643507000258960L;

	public EFMInvalidURILength(XBRLTaxonomy taxonomy, String name) {
		super(60730, "The URI "+name+" is not valid. EFM rule 6.7.30 " +
				"states that the content of a targetnamespace, roleURI or arcroleURI " +
				"attribute in UTF-8 must not exceed 255 bytes in length.");
	}

}
