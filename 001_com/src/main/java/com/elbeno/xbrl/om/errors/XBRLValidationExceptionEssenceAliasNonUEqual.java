/*
 * Builds a code 517 error from two fact items related by an essence alias. The source item's
 * friendly name comes first and the target's second in the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class XBRLValidationExceptionEssenceAliasNonUEqual extends XBRLValidationException {
	private static final long serialVersionUID = -8855950223280986668L;

	public XBRLValidationExceptionEssenceAliasNonUEqual(XBRLFactItem source, XBRLFactItem target) {
		super(517, //
				String.format(Messages.getString("XBRLValidationExceptionEssenceAliasNonUEqual"), source //$NON-NLS-1$
						.getFriendlyName(), target.getFriendlyName()));
	}
}
