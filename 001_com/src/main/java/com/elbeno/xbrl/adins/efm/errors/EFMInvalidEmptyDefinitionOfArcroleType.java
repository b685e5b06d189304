/*
 * Builds the EFM 60715 error for an arcroleType whose link:definition is empty, and names it by
 * its role and arcrole URI.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

public class EFMInvalidEmptyDefinitionOfArcroleType extends EFMValidationException {

	private static final long serialVersionUID = 6462684380773886713L;

	public EFMInvalidEmptyDefinitionOfArcroleType(XBRLArcroleType roletype) {
		super(
				60715,
				"Invalid arcrole URI definition " + roletype.getRoleAndArcroleURI()
						+ ".EFM Rule 6.7.15 states that a link:arcroleType element must have a "
						+ "nonempty link:definition."
						);
	}
}
