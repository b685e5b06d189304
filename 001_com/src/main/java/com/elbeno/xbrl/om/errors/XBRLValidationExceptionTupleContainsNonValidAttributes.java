package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;

public class XBRLValidationExceptionTupleContainsNonValidAttributes extends
		XBRLValidationException {

	private static final long serialVersionUID = 4837693079943257078L;

	/**
	 * Raised when a tuple carries an attribute that is not valid for it.
	 * 
	 * @param tuple 
	 * @param att 
	 */
	public XBRLValidationExceptionTupleContainsNonValidAttributes(XBRLFactTuple tuple, XBRLAttribute att) {
		// Code 577. The format string receives the tuple's name first and the offending
		// attribute's name second.
		super(
				577,
				String.format(
						Messages.getString("XBRLValidationExceptionTupleContainsNonValidAttributes"),
						tuple.getFriendlyName(),
						att.getFriendlyName()
					)
				);
	}

}
