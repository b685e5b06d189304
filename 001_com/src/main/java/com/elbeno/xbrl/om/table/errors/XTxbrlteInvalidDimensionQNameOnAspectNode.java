package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * The dimension QName on an aspect node is invalid.
 * 
 *
 * XBRLTE Ref ID: invalidDimensionQNameOnAspectNode
 *
 */
public class XTxbrlteInvalidDimensionQNameOnAspectNode extends XTValidationException {

	private static final long serialVersionUID = -9138057061581924328L;
	
	/**
	 * @param specificationVersion
	 * @param resource
	 * @param qname
	 */
	public XTxbrlteInvalidDimensionQNameOnAspectNode(int specificationVersion,XBRLResource resource,QName qname) {
		// The resource identifier comes first, then the QName in the form returned by
		// XMLTools.qnameToString2. The template must follow that order.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"invalidDimensionQNameOnAspectNode",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteInvalidDimensionQNameOnAspectNode"),XBRLResource.getResourceIdentifier(resource),XMLTools.qnameToString2(qname)));
	}
}
