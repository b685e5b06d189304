/*
 * Builds a code 518 error for a source and target fact item pair. Their friendly names fill the
 * localized pattern in that order, as in the sibling class with code 517.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class XBRLValidationExceptionEssenceAliasNonVEqual extends XBRLValidationException {
	private static final long serialVersionUID = -7483083783262439271L;

	public XBRLValidationExceptionEssenceAliasNonVEqual(XBRLFactItem source, XBRLFactItem target) {
		super(518, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasNonVEqual"), source //$NON-NLS-1$
						.getFriendlyName(), target.getFriendlyName()));
	}
}
