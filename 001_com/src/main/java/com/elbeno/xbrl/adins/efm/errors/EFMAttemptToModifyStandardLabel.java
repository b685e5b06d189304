/*
 * Builds the error for a label resource that sets a label on a concept from a standard taxonomy,
 * which EFM rule 6.10.5 forbids.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

public class EFMAttemptToModifyStandardLabel extends EFMValidationException
{
	private static final long	serialVersionUID	= -1361891895281001420L;

	public EFMAttemptToModifyStandardLabel(XBRLResource resource,
			XMLFragment target)
	{
		// The message names both the label resource and the standard concept it targets.
		super(61005, "Label resource "
				+ resource.toString()
				+ " is trying to set a label for the standard concept "
				+ target.toString()
				+ ". EFM rule 6.10.5 states that a label linkbase must not have a definition for an element defined in a standard taxonomy.");
	}
}
