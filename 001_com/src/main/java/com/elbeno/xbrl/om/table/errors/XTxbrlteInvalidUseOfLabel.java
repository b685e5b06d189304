package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;

import javax.xml.namespace.QName;

/**
 * A label is used on a definition node where it is not allowed.
 * 
 *
 * XBRLTE Ref ID: invalidUseOfLabel
 *
 */
public class XTxbrlteInvalidUseOfLabel extends XTValidationException {

	private static final long serialVersionUID = -7718556762383931485L;
	
	/**
	 * @param specificationVersion
	 * @param source
	 */
	public XTxbrlteInvalidUseOfLabel(int specificationVersion,XBRLDefinitionNode source) {
		// The source node's resource identifier is the only format argument. A version other than
		// 1 or 2 throws while the QName is built.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"invalidUseOfLabel",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteInvalidUseOfLabel"),XBRLResource.getResourceIdentifier(source)));
	}
}
