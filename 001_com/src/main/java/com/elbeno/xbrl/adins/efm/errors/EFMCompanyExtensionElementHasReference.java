/*
 * Builds the error for a concept in a company-specific namespace that carries a reference
 * resource, which EFM rule 6.18.1 forbids.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

public class EFMCompanyExtensionElementHasReference extends
		EFMValidationException
{
	private static final long	serialVersionUID	= -2053283709524689301L;

	public EFMCompanyExtensionElementHasReference(XMLFragment sourceElement,
			XBRLResource reference)
	{
		// The message names both the concept definition and the reference resource attached to it.
		super(61801, "The concept definition " + sourceElement.toString()
				+ " contains a reference to " + reference.toString()
				+ ".EFM rule 6.18.1 states that an element "
				+ "that has a company specific namespace must not have a reference.");

	}
}
