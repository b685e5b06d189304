/*
 * Reports an arcroleType whose URI does not begin with the scheme and authority of the taxonomy's
 * targetNamespace, under code 60713.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyContainsInvalidArcroleType extends EFMValidationException {

	private static final long serialVersionUID = 3236417278556704861L;

	/**
	 * arcroleUri is the URI that failed the check. The namespace it was compared with does not
	 * appear in the message.
	 */
	public EFMTaxonomyContainsInvalidArcroleType(XBRLTaxonomy tax, String arcroleUri) {
		super(60713,txString(tax)+" contains invalid arcrole "+
				"type definition for arcrole uri "+arcroleUri+". EFM Rule 6.7.13 states that "
				+"the arcroleURI attribute of a link:arcroleType element must begin with the "
				+"same {scheme} and {authority} parts as the targetNamespace attribute.");
		
	}

}
