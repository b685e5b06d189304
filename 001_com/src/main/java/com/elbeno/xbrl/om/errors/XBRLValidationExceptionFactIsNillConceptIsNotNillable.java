/*
 * Reports code 503 for a fact item marked nil whose concept does not allow nil. The code is shared
 * with the general fact error, and the item's friendly name fills the localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class XBRLValidationExceptionFactIsNillConceptIsNotNillable extends XBRLValidationException {
	private static final long serialVersionUID = 341245462342L;

	public XBRLValidationExceptionFactIsNillConceptIsNotNillable(XBRLFactItem factItem) {
		super(503, //
				String.format(Messages.getString("XBRLValidationExceptionFactIsNillConceptIsNotNillable"), factItem //$NON-NLS-1$
						.getFriendlyName()));
	}
}
