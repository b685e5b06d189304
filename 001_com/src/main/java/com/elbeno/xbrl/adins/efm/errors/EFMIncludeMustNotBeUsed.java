/*
 * Builds the EFM 60701 error for a schema that uses xs:include, and puts the taxonomy's document
 * URI in the message.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMIncludeMustNotBeUsed extends EFMValidationException {

	private static final long serialVersionUID = 5908962437886477649L;

	public EFMIncludeMustNotBeUsed(XBRLTaxonomy taxonomy) {
		// getDocumentURI must return a non-null value, since toString is called on its result.
		super(
				60701,
				"The schema document at "
						+ taxonomy.getDocumentURI().toString()
						+ " is using xs:include. EFM rule 6.7.1 states that the xsd:schema must not have an xsd:include element.");

	}
}
