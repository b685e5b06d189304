/*
 * Reports a taxonomy whose targetNamespace does not match the http authority and version date
 * pattern, under code 60704.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyInvalidNamespace extends EFMValidationException{
	private static final long serialVersionUID = -6780179986020415840L;

	public EFMTaxonomyInvalidNamespace(XBRLTaxonomy tax) {
		// A null namespace is shown as "(null)" rather than left out.
		super(60704,txString(tax)+" contains invalid targetNamespace "
		+(tax.getTargetNamespace()==null ? "(null)" : tax.getTargetNamespace())
		+". EFM Rule 6.7.4 states that the targetNamespace attribute must match "
		+"http://{authority}/{versionDate}.");
	}
}
