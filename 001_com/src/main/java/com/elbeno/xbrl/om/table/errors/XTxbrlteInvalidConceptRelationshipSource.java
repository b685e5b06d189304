package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid source of a concept relationship node.
 * 
 *
 * XBRLTE Ref ID: invalidConceptRelationshipSource
 *
 */
public class XTxbrlteInvalidConceptRelationshipSource extends XTValidationException {

	private static final long serialVersionUID = 3508737641766060361L;

	/**
	 * @param nameSpace
	 * @param message
	 */
	public XTxbrlteInvalidConceptRelationshipSource(QName nameSpace,String message) {
		// Only the namespace URI of the given QName is kept; its local part and prefix are
		// replaced. The message is passed on unchanged.
		super(new QName(nameSpace.getNamespaceURI(),"invalidConceptRelationshipSource",XTValidationException.XBRLTEPFX),
				message);
	}

}
