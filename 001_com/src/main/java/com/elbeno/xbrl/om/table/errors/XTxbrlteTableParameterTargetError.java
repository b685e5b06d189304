package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Variables and Parameters 
 * 
 * parameter associations break pre-existing 2.1 XBRL rules about relationship type targets. 
 * 
 */
public class XTxbrlteTableParameterTargetError extends XTValidationException {

	private static final long serialVersionUID = 5544329837865715626L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param errorDetails
	 */
	public XTxbrlteTableParameterTargetError(int version, String errorDetails) {
		// The namespace follows the specification version, while the local name and prefix stay
		// the same for every version.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableParameterTargetError", "xbrlte"),
				Messages.getString("XTxbrlteTableParameterTargetError"));
	}

}
