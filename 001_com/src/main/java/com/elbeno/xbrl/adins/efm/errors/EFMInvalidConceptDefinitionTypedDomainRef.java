/*
 * Builds the EFM 60720 error for a concept definition that carries an xbrldt:typedDomainRef
 * attribute. The message names the taxonomy through txString and the item through its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMInvalidConceptDefinitionTypedDomainRef extends EFMValidationException {

	private static final long serialVersionUID = 1146467986145707813L;

	public EFMInvalidConceptDefinitionTypedDomainRef(XBRLTaxonomy taxonomy, XBRLItem invalidItem) {
		super(
				60720,
				txString(taxonomy) + " is not valid. The concept definition " + invalidItem.toString()
						+ " contains an xbrldt:typedDomainRef attribute. EFM rule 6.7.20 says that "
						+ "an xsd:element must not have an xbrldt:typedDomainRef attribute.");
	}

}
