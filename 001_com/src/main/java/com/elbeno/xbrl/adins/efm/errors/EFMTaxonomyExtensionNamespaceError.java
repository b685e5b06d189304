/*
 * Reports an extension schema whose targetNamespace authority equals that of a standard taxonomy,
 * under code 60703, and quotes the namespace.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyExtensionNamespaceError extends EFMValidationException{
	private static final long serialVersionUID = 1860719161962797710L;

	/**
	 * A null namespace prints as the text null, whereas EFMTaxonomyInvalidNamespace shows it as
	 * (null).
	 */
	public EFMTaxonomyExtensionNamespaceError(XBRLTaxonomy tax) {
		super(60703, txString(tax)+" contains invalid targetNamespace "
				+tax.getTargetNamespace()+". EFM Rule 6.7.3 states that the authority "
				+"part of an xsd:schema targetNamespace attribute must not equal the "
				+"authority part of a targetNamespace attribute of any standard taxonomy schema.");
	}
}
