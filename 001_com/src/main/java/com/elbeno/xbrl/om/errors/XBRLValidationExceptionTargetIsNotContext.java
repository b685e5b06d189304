package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import net.sf.saxon.om.NodeInfo;

/**
 * Raised when a reference in an instance points to something that is not a context.
 */
public class XBRLValidationExceptionTargetIsNotContext extends XBRLValidationException{

	private static final long serialVersionUID = 2224080485694913967L;

	/**
	 * @param instance
	 * @param href
	 * @param target 
	 */
	public XBRLValidationExceptionTargetIsNotContext(XBRLInstance instance, String href, NodeInfo target) {
		// Same naming rule as the other target checks: XMLFragment nodes use their friendly name,
		// other nodes their display name. The code is 580.
		super(
				580,
				String.format(
						Messages.getString("XBRLValidationExceptionTargetIsNotContext"),
						instance.getFriendlyName(),
						href,
						(target instanceof XMLFragment) ? ((XMLFragment)target).getFriendlyName() : target.getDisplayName()
					)
				);
	}

}
