/*
 * Reports a roleType whose URI does not begin with the scheme and authority of the taxonomy's
 * targetNamespace, under code 60709.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMTaxonomyContainsInvalidRoleType extends EFMValidationException {
	private static final long serialVersionUID = -4916732628521011977L;

	/**
	 * Only the role URI is named. The namespace it was compared with does not appear in the
	 * message.
	 */
	public EFMTaxonomyContainsInvalidRoleType(XBRLTaxonomy tax, String roleUri) {
		super(60709,txString(tax)+" contains invalid role type definition for "
				+"role uri "+roleUri+". EFM Rule 6.7.9 states that the roleURI attribute of a "
						+"link:roleType element must begin with the same "
						+"{scheme} and {authority} as the targetNamespace attribute.");
	}
}
