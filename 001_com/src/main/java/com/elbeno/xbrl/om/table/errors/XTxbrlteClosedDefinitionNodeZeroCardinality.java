package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * A closed definition node has zero cardinality.
 * 
 *
 * XBRLTE Ref ID: closedDefinitionNodeZeroCardinality
 *
 */
public class XTxbrlteClosedDefinitionNodeZeroCardinality extends XTValidationException {

	private static final long serialVersionUID = -7821150250968795054L;
	
	/**
	 * @param specificationVersion
	 * @param dimensionName
	 */
	public XTxbrlteClosedDefinitionNodeZeroCardinality(int specificationVersion,String dimensionName) {
		// The dimension name is the only format argument. The template must need no more than one
		// argument, or String.format throws.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"closedDefinitionNodeZeroCardinality",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteClosedDefinitionNodeZeroCardinality"),dimensionName));
	}
}
