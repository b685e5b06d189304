package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Variables and Parameters 
 * 
 * parameter associations break pre-existing 2.1 XBRL rules about relationship type sources. 
 * 
 */
public class XTxbrlteTableParameterSourceError extends XTValidationException {

	private static final long serialVersionUID = 3495361145453285174L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param errorDetails
	 */
	public XTxbrlteTableParameterSourceError(int version, String errorDetails) {
		// The namespace follows the specification version, while the local name and prefix stay
		// the same for every version.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableParameterSourceError", "xbrlte"),
				Messages.getString("XTxbrlteTableParameterSourceError"));
	}

}
