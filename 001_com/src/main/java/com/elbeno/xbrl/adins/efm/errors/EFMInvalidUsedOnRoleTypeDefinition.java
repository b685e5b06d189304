/*
 * Builds the EFM 60711 error for a roleType whose usedOn names one of presentationLink,
 * definitionLink or calculationLink without the other two. The message quotes the role's URI and
 * its toString form.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

public class EFMInvalidUsedOnRoleTypeDefinition extends EFMValidationException {

	private static final long serialVersionUID = 7548210537660591569L;

	public EFMInvalidUsedOnRoleTypeDefinition(XBRLRoleType roletype) {
		super(
				60711,
				"The role type "
						+ roletype.getRoleAndArcroleURI()
						+ " declared as "
						+ roletype.toString()
						+ " is invalid. EFM Rule 6.7.11 states that a link:roleType declaration "
						+ "with link:usedOn containing link:presentationLink, link:definitionLink "
						+ "or link:calculationLink must also have a link:usedOn for the other two.");
	}

}
