/*
 * Reports a concept that breaks the pairing between a Domain or Member name ending and a
 * domainItemType-derived type, under code 60727.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMMemberOrDomainInvalidType extends EFMValidationException {

	private static final long serialVersionUID = -1120739350265419961L;

	/**
	 * The message states both directions of the rule, so the same exception fits a name suffix
	 * without the type or the type without the suffix.
	 */
	public EFMMemberOrDomainInvalidType(XBRLTaxonomy tax, XBRLItem item) {
		super(60727, txString(tax) + " contains an invalid concept definition for "
				+ item.toString() + ". EFM rule 6.7.27 states that the xsd:element name "
				+ "attribute must end with \"Domain\" or \"Member\" if and only "
				+ "if the type attribute equals or is derived from \"domainItemType\" "
				+ "in a standard taxonomy schema target namespace.");
	}

}
