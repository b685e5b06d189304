package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Allowed Pre-existing Aspects By Aspect Model 
 * 
 * The value of @aspectModel on gen:formula must be dimensional or nonDimensional only. 
 *
 */
public class XTxbrlteUnknownAspectModel extends XTValidationException {

	private static final long serialVersionUID = 1970874066666930302L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param aspectType
	 */
	public XTxbrlteUnknownAspectModel(int version, String aspectType) {
		// The namespace follows the specification version, while the local name and prefix stay
		// the same for every version.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "unknownAspectModel", "xbrlte"),
				Messages.getString("XTxbrlteUnknownAspectModel"));
	}

}
