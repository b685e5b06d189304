package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * The expression is not castable to the required type
 * (specified or implied)
 * 
 * XBRLTE Ref ID: expressionNotCastableToRequiredType
 *
 */
public class XTxbrlteExpressionNotCastableToRequiredType extends XTValidationException {

	private static final long serialVersionUID = -6100414246864210813L;
	
	/**
	 * @param specificationVersion
	 * @param name
	 * @param required
	 */
	public XTxbrlteExpressionNotCastableToRequiredType(int specificationVersion,String name,String required) {
		// The expression name comes first and the required type second; the template's
		// placeholders must match this order.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"expressionNotCastableToRequiredType",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteExpressionNotCastableToRequiredType"),name,required));
	}
}
