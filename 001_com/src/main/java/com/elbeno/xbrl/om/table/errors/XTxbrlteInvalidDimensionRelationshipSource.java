package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of a dimension relationship node.
 * 
 *
 * XBRLTE Ref ID: invalidDimensionRelationshipSource
 *
 */
public class XTxbrlteInvalidDimensionRelationshipSource extends XTValidationException {

	private static final long serialVersionUID = 8680785926813863677L;

	/**
	 * @param nameSpace
	 * @param message
	 */
	public XTxbrlteInvalidDimensionRelationshipSource(QName nameSpace,String message) {
		// Only the namespace URI of the given QName is kept; the local name and prefix are fixed
		// here. The message is used as given.
		super(new QName(nameSpace.getNamespaceURI(),"invalidDimensionRelationshipSource",XTValidationException.XBRLTEPFX),
				message);
	}
}
