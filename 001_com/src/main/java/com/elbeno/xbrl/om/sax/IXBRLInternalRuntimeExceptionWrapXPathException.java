/*
 * Unchecked wrapper that lets a Saxon XPathException pass through methods declaring no checked
 * exceptions; getCause() returns the original.
 */
package com.elbeno.xbrl.om.sax;

import net.sf.saxon.trans.XPathException;

public class IXBRLInternalRuntimeExceptionWrapXPathException extends RuntimeException {


	private static final long serialVersionUID = -5805630232611999831L;

	public IXBRLInternalRuntimeExceptionWrapXPathException(XPathException e) {
		super(e);
	}


}
