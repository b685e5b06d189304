package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid target of a breakdown tree relationship.
 * 
 *
 * XBRLTE Ref ID: breakdownTreeTargetError
 *
 */
public class XTxbrlteBreakdownTreeTargetError extends XTValidationException {

	private static final long serialVersionUID = 4274452741498486789L;
	
	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteBreakdownTreeTargetError(int specificationVersion,String description) {
		// The namespace depends only on the version argument, 1 or 2. The message is the template
		// looked up under this class name.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"breakdownTreeTargetError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteBreakdownTreeTargetError")
		);
	}
}
