/*
 * Builds the EFM 60719 error for a taxonomy that defines a tuple. The message names the taxonomy
 * through txString and the tuple through its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

public class EFMInvalidTaxonomyContainsTuples extends EFMValidationException {

	private static final long serialVersionUID = -5867748019669022424L;

	public EFMInvalidTaxonomyContainsTuples(XBRLTaxonomy taxonomy, XBRLTuple invalidItem) {
		super(60719, txString(taxonomy) + " is not valid because it defines a tuple "+ invalidItem.toString() +". EFM rule 6.7.19 says that "
				+ "the xsd:element substitutionGroup attribute must not be a member of a substitution group "
				+ "with head xbrli:tuple.");
	}

}
