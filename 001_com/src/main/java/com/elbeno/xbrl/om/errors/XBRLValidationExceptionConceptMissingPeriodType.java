/*
 * Reports a taxonomy item declared without a period type, raised with code 587.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class XBRLValidationExceptionConceptMissingPeriodType extends XBRLValidationException {

	public XBRLValidationExceptionConceptMissingPeriodType 			(XBRLItem item)
	{
		// Only the item's friendly name fills the template.
		super (587, String.format (Messages.getString("XBRLValidationExceptionConceptMissingPeriodType"), //$NON-NLS-1$
										item.getFriendlyName ()));
	}
	private static final long serialVersionUID = 8664439298013807546L;

}
