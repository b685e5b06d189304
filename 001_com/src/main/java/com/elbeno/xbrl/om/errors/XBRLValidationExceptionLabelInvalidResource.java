package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

/**
 * Raised when a label role is used on a resource that is not a valid label resource.
 */
public class XBRLValidationExceptionLabelInvalidResource extends XBRLValidationException {

	private static final long serialVersionUID = -866243551872500234L;

	/**
	 * The message names the label role and the resource's node name. The resource itself is not
	 * kept.
	 */
	public XBRLValidationExceptionLabelInvalidResource(String labelRole, XBRLResource r) {
		super(507,
				String.format(Messages.getString("XBRLValidationExceptionLabelInvalidResource"), labelRole, r.getNodeName().toString())); //$NON-NLS-1$
	}

}
