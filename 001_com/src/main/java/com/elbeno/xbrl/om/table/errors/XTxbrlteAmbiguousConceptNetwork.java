package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * The concept network of a concept relationship node is ambiguous.
 * 
 *
 * XBRLTE Ref ID: ambiguousConceptNetwork
 *
 */
public class XTxbrlteAmbiguousConceptNetwork extends XTValidationException {

	private static final long serialVersionUID = 3374088733683660820L;
	
	public XTxbrlteAmbiguousConceptNetwork() {
		// No version is passed in, so this error always uses version 2, the REC namespace.
		super(new QName(getSpecificationVersionErrorsNamespace(2),"ambiguousConceptNetwork",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteAmbiguousConceptNetwork"));
	}
}
