/*
 * Builds the EFM 60724 error, raised when a hypercube element's name and its "Table" suffix
 * disagree. The message names the taxonomy through txString and the item through its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMHypercubeMustEndWithTable extends EFMValidationException {

	private static final long serialVersionUID = -1671391756088266789L;

	public EFMHypercubeMustEndWithTable(XBRLTaxonomy taxonomy, XBRLItem hypercubeItem) {
		super(
				60724,
				txString(taxonomy) + " contains an invalid hypercube definiton for "
						+ hypercubeItem.toString()
						+ " EFM rule 6.7.24 states that the xsd:element name attribute must end "
						+ "with \"Table\" if and only if substitutionGroup attribute equals \"xbrldt:hypercubeItem\".");
	}

}
