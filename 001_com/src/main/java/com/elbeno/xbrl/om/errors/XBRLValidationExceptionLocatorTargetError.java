package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;

import java.net.URI;

/**
 * Raised when the target of a locator cannot be resolved; wraps a {@link DTSDiscoveryException}.
 */
public class XBRLValidationExceptionLocatorTargetError extends XBRLValidationException {

	private static final long serialVersionUID = -5752327123842001858L;

	/**
	 * The details come from DTSDiscoveryException sub code 4, which is given the source and target
	 * documents.
	 */
	public XBRLValidationExceptionLocatorTargetError(XMLFragment sourceDocument, URI targetDocument) {
		super(510, new DTSDiscoveryException(
				4,
				sourceDocument,
				targetDocument));
	}

}
