package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import net.sf.saxon.om.NodeInfo;

/**
 * Raised when a reference in an instance points to something that is not a unit.
 */
public class XBRLValidationExceptionTargetIsNotUnit extends XBRLValidationException{

	private static final long serialVersionUID = -2914515678464556126L;

	/**
	 * @param instance
	 * @param byRef
	 * @param target
	 */
	public XBRLValidationExceptionTargetIsNotUnit(XBRLInstance instance,
			String byRef, NodeInfo target) {
		// Code 581. byRef is placed into the message as given. The target is named as in the other
		// target checks, so it must be non-null.
		super(
				581,
				String.format(
						Messages.getString("XBRLValidationExceptionTargetIsNotUnit"),
						instance.getFriendlyName(),
						byRef,
						(target instanceof XMLFragment) ? ((XMLFragment)target).getFriendlyName() : target.getDisplayName()
					));
	}

}
