package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Invalid target of an aspect node filter relationship.
 * 
 *
 * XBRLTE Ref ID: aspectNodeFilterTargetError
 *
 */
public class XTxbrlteAspectNodeFilterTargetError extends XTValidationException {

	private static final long serialVersionUID = 736955600107163007L;

	/**
	 * @param specificationVersion
	 * @param description
	 */
	public XTxbrlteAspectNodeFilterTargetError(int specificationVersion,String description) {
		// The namespace depends only on the version argument, 1 or 2. The message is the template
		// looked up under this class name.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"aspectNodeFilterTargetError",XTValidationException.XBRLTEPFX),
				Messages.getString("XTxbrlteAspectNodeFilterTargetError")
		);
	}
}
