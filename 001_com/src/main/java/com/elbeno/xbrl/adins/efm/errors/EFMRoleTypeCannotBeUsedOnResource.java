/*
 * Reports a resource that uses a role type not permitted for resources, naming the role URI and
 * the resource, under code 60905.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

public class EFMRoleTypeCannotBeUsedOnResource extends EFMValidationException {

	private static final long serialVersionUID = 473383956034208009L;

	public EFMRoleTypeCannotBeUsedOnResource(XBRLRoleType rType, XBRLResource resource) {
		// Both arguments are dereferenced, so a null in either throws NullPointerException.
		super(60905, "Role type "+rType.getRoleAndArcroleURI()+
				" cannot be used on resource "+resource.toString() +
				". EFM Rule 6.9.5 states that the xlink:role attribute of an "+
				"element with an xlink:type attribute of \"resource\" must "+
				"be present and must be defined in XBRL 2.1 or a standard taxonomy.");
	}
}
