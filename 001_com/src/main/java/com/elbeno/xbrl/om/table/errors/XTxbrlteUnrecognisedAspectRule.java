package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;

/**
 * An aspect rule that is not recognised.
 *
 */
public class XTxbrlteUnrecognisedAspectRule extends XTValidationException {

	private static final long serialVersionUID = 1530415365331709425L;

	/**
	 * Constructor
	 * 
	 * @param version
	 * @param node
	 */
	public XTxbrlteUnrecognisedAspectRule(int version, XdmNode node) {
		// The namespace follows the specification version. The message text is read from the
		// Messages bundle.
		super(new QName(getSpecificationVersionErrorsNamespace(version), "unrecognisedAspectRule", "xbrlte"),
				Messages.getString("XFxbrlteUnrecognisedAspectRule"));
	}

}
