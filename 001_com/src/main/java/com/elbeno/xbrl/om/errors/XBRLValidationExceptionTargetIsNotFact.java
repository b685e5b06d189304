package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import net.sf.saxon.om.NodeInfo;

/**
 * Raised when a reference in an instance points to something that is not a fact.
 */
public class XBRLValidationExceptionTargetIsNotFact extends XBRLValidationException{

	private static final long serialVersionUID = 1971753016125844941L;

	/**
	 * @param instance
	 * @param href
	 * @param target
	 */
	public XBRLValidationExceptionTargetIsNotFact(XBRLInstance instance,
			String href, NodeInfo target) {
		// Code 579. The third argument prefers the XMLFragment friendly name and otherwise uses
		// the node's display name, so target must be non-null.
		super(
				579,
			 String.format(
						Messages.getString("XBRLValidationExceptionTargetIsNotFact"),
						instance.getFriendlyName(),
						href,
						(target instanceof XMLFragment) ? ((XMLFragment)target).getFriendlyName() : target.getDisplayName()
					)
		);
	}

}
