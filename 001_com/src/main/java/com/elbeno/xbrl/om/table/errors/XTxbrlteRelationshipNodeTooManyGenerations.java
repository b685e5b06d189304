package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

import javax.xml.namespace.QName;

/**
 * Examples of Generation Use
 * 
 * A node uses two or more generations, but there is no @test node in the tableRelationshipNode.
 *
 */
public class XTxbrlteRelationshipNodeTooManyGenerations extends XTValidationException {

	private static final long serialVersionUID = -3866731719961917137L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param resource
	 * @param errorDetails
	 */
	public XTxbrlteRelationshipNodeTooManyGenerations(int version, XBRLResource resource, String errorDetails) {
		// The message template receives the resource identifier first and the error details
		// second, so its placeholders must follow that order.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "relationshipNodeTooManyGenerations", "xbrlte"),
				String.format(Messages.getString("XTxbrlteRelationshipNodeTooManyGenerations"), XBRLResource.getResourceIdentifier(resource), errorDetails));
	}

}
