package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/**
 * Allowed Pre-existing Aspects By Aspect Model 
 * 
 * A cube with a dimension aspect model must define a Concept aspect. (notAllowed-2 and tableMissingConceptAspect are technically the same condition). 
 *
 */
public class XTxbrlteTableMissingConceptAspect extends XTValidationException {

	private static final long serialVersionUID = 7610860633765695411L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param concept
	 */
	public XTxbrlteTableMissingConceptAspect(int version, String concept) {
		// The namespace follows the specification version, while the local name and prefix stay
		// the same for every version.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "tableMissingConceptAspect", "xbrlte"),
				Messages.getString("XTxbrlteTableMissingConceptAspect"));
	}

}
