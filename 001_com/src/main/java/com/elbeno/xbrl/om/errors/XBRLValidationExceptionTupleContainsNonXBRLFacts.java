package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactTuple;

import java.net.URI;

import net.sf.saxon.s9api.XdmValue;

public class XBRLValidationExceptionTupleContainsNonXBRLFacts extends
		XBRLValidationException {

	private static final long serialVersionUID = -5443570631241050258L;

	/**
	 * A tuple MUST contain only XBRL facts, tuples and child elements defined in the taxonomy schema.
	 * 
	 * @param tuple
	 * @param zero the offending child elements
	 */
	public XBRLValidationExceptionTupleContainsNonXBRLFacts(XBRLFactTuple tuple, XdmValue zero) {
		// The tuple's XPath2-scheme XPointer is turned into a URI for documentElementsList.
		// URI.create throws IllegalArgumentException if that string is not a valid URI.
		super(
				578,
				String.format(
						Messages.getString("XBRLValidationExceptionTupleContainsNonXBRLFacts"),
						tuple.getFriendlyName(),
						documentElementsList(zero, URI.create(tuple.getXPointerXPath2Scheme()))
					)
				);

	}

}
