/*
 * Signals that a concept whose name ends in LineItems is not declared abstract, pairing code 60726
 * with a readable message.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMLineItemsMustBeAbstract extends EFMValidationException {

	private static final long serialVersionUID = 8192774793847334035L;

	public EFMLineItemsMustBeAbstract(XBRLTaxonomy tax, XBRLItem item) {
		// A null item throws NullPointerException here, before the exception is built.
		super(60726, txString(tax) + " contains an invalid concept definition for "
				+ item.toString() + ". EFM Rule 6.7.26 states that if "
				+ "xsd:element name attribute ends with \"LineItems\" then "
				+ "the abstract attribute must equal \"true\".");
	}

}
