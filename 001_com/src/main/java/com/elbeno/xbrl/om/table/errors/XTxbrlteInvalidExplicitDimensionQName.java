package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * The QName of an explicit dimension is invalid.
 * 
 *
 * XBRLTE Ref ID: invalidExplicitDimensionQName
 *
 */
public class XTxbrlteInvalidExplicitDimensionQName extends XTValidationException {

	private static final long serialVersionUID = 481101588042971228L;
	
	/**
	 * @param specificationVersion
	 * @param resource
	 * @param qname
	 */
	public XTxbrlteInvalidExplicitDimensionQName(int specificationVersion,XBRLResource resource,QName qname) {
		// The resource identifier is the first format argument and the QName text, from
		// qnameToString2, is the second. The placeholders must follow that order.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"invalidExplicitDimensionQName",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteInvalidExplicitDimensionQName"),XBRLResource.getResourceIdentifier(resource),XMLTools.qnameToString2(qname)));
	}
}
