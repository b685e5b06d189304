/*
 * Reports a schema whose prefix for its own targetNamespace breaks rule 6.7.7, under code 60707.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyInvalidPrefix extends EFMValidationException {
	private static final long serialVersionUID = -4555770740916626006L;

	public EFMTaxonomyInvalidPrefix(XBRLTaxonomy tax) {
		// The prefix shown comes from getPrefix called with the schema's own targetNamespace.
		super(60707, txString(tax)+ " defines an invalid prefix "+
				tax.getPrefix(tax.getTargetNamespace())+". EFM Rule 6.7.7 states that the element xsd:schema "
				+"must bind a Recommended Namespace Prefix for the targetNamespace"
				+ " attribute that does not contain the underscore character.");
	}
}
