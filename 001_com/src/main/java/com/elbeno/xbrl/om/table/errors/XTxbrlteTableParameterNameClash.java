package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * Variables and Parameters 
 * 
 * All variables and parameters in a scope must have unique names. 
 * 
 */
public class XTxbrlteTableParameterNameClash extends XTValidationException {

	private static final long serialVersionUID = 8593860896289813947L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param name
	 */
	public XTxbrlteTableParameterNameClash(int version, QName name) {
		// The clashing name is rendered by qnameToString2 and is the only argument given to the
		// message template.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableParameterNameClash", "xbrlte"),
				String.format(Messages.getString("XTxbrlteTableParameterNameClash"), XMLTools.qnameToString2(name)));
	}

}
