package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Filters 
 * 
 * tableFilter associations break pre-existing 2.1 XBRL rules about relationship type sources. 
 * 
 */
public class XTxbrlteTableFilterSourceError extends XTValidationException {

	private static final long serialVersionUID = -9060166066078025003L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param errorDetails
	 */
	public XTxbrlteTableFilterSourceError(int version, String errorDetails) {
		// The error QName uses a namespace chosen by the specification version, with a fixed local
		// name and the xbrlte prefix.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableFilterSourceError", "xbrlte"),
				Messages.getString("XTxbrlteTableFilterSourceError"));
	}

}
