package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Filters 
 * 
 * tableFilter associations break pre-existing 2.1 XBRL rules about relationship type targets. 
 * 
 */
public class XTxbrlteTableFilterTargetError extends XTValidationException {

	private static final long serialVersionUID = -4370948751732977465L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param errorDetails
	 */
	public XTxbrlteTableFilterTargetError(int version, String errorDetails) {
		// The error QName uses a namespace chosen by the specification version, with a fixed local
		// name and the xbrlte prefix.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableFilterTargetError", "xbrlte"),
				Messages.getString("XTxbrlteTableFilterTargetError"));
	}

}
