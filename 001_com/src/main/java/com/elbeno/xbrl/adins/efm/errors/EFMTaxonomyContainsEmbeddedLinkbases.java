/*
 * Reports a taxonomy schema that contains embedded linkbases, described through the inherited
 * txString, under code 60708.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyContainsEmbeddedLinkbases extends EFMValidationException{
	private static final long serialVersionUID = -3963185794908571310L;

	/**
	 * Only the taxonomy is named, not the linkbases it contains.
	 */
	public EFMTaxonomyContainsEmbeddedLinkbases(XBRLTaxonomy tax) {
		super(60708 , txString(tax) + " contains embedded linkbases." +
				" EFM Rule 6.7.8 states that the element xsd:schema must not contain "+
				"any occurrences of “embedded” linkbases.");
	}
	
}
