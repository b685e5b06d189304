package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Rendering
 * 
 * tableBreakdown associations break pre-existing 2.1 XBRL rules about relationship type sources. 
 * 
 */
public class XTxbrlteTableBreakdownSourceError extends XTValidationException {

	private static final long serialVersionUID = -1053719040488525017L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param errorDetails
	 */
	public XTxbrlteTableBreakdownSourceError(int version, String errorDetails) {
		// The error QName uses a namespace chosen by the specification version, with a fixed local
		// name and the xbrlte prefix.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableBreakdownSourceError", "xbrlte"),
				Messages.getString("XTxbrlteTableBreakdownSourceError"));
	}

}
