/*
 * Builds the error for a label resource that has no language, formatting the resource's friendly
 * name into a localized message under code 562.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;

/**
 * Raised when a label resource has no language.
 */
public class XBRLValidationExceptionLabelResourceLangMising extends XBRLValidationException {

	private static final long serialVersionUID = 4735624931933160934L;

	public XBRLValidationExceptionLabelResourceLangMising(XBRLLabelResource r) {
		super(562,
				String.format(Messages.getString("XBRLValidationExceptionLabelResourceLangMising"), r.getFriendlyName())); //$NON-NLS-1$
	}

}
