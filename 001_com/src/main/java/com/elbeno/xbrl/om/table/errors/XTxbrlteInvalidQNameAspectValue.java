package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

/**
 * A QName aspect value is invalid.
 * 
 * XBRLTE Ref ID: invalidQNameAspectValue
 *
 */
public class XTxbrlteInvalidQNameAspectValue extends XTValidationException {

	private static final long serialVersionUID = -4182897191470187931L;
	
	/**
	 * @param specificationVersion
	 * @param dimensionQName
	 */
	public XTxbrlteInvalidQNameAspectValue(int specificationVersion,QName dimensionQName) {
		// The dimension QName, as text from qnameToString2, is the only format argument. A version
		// other than 1 or 2 throws first.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"invalidQNameAspectValue",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteInvalidQNameAspectValue"),XMLTools.qnameToString2(dimensionQName)));
	}
}
