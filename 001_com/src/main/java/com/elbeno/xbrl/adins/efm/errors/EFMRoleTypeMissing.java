/*
 * Reports an extended link or a resource whose xlink:role is missing or empty, under code 60904.
 * The two typed constructors reduce their argument to a description and pass it to the string
 * constructor: an extended link is described by its friendly name and a resource by its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

public class EFMRoleTypeMissing extends EFMValidationException {

	private static final long serialVersionUID = -4329505283292137894L;
	
	private enum ErrType {ExtendedLink, Resource}
	
	public EFMRoleTypeMissing(XBRLExtendedLink eLink) {
		this(eLink.getFriendlyName(),ErrType.ExtendedLink);
	}
	
	public EFMRoleTypeMissing(XBRLResource resource) {
		this(resource.toString(),ErrType.Resource);
	}
	
	public EFMRoleTypeMissing(String description, ErrType type) {
		super(60904, description +" is not valid. EFM Rule 6.9.4 states "+
				"that the xlink:role attribute of an element with a type='extended' "+
				"attribute or a type='resource' attribute must be present and must not be empty.");

	}
}
