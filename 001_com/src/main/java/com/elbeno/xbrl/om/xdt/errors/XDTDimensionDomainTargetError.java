/*
 * Builds the XDT DimensionDomainTargetError runtime exception. An integer type code picks one of
 * three message templates, and the offending fragment is named in the message.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

public class XDTDimensionDomainTargetError extends XDTRuntimeException {
	private static final long serialVersionUID = 7446075810001137491L;
	private static QName errorQName = new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError");
	/**
	 * Type codes that pick the message template. Any value other than DIMENSION or HYPERCUBE gets
	 * the generic text, just as OTHER does.
	 */
	public static final int DIMENSION = 10;
	public static final int HYPERCUBE = 20;
	public static final int OTHER = 30;

	public XDTDimensionDomainTargetError(XMLFragment fragment) {
		this(fragment, OTHER);
	}

	public XDTDimensionDomainTargetError(XMLFragment fragment, int type) {
		// An element definition is named by its QName, or "(null)" when it has none. Any other
		// fragment is named by its DOM node name.
		super(errorQName, String.format(type == DIMENSION ? Messages.getString("XDTDimensionDomainTargetErrorDIMENSION") : type == HYPERCUBE ? Messages.getString("XDTDimensionDomainTargetErrorHYPERCUBE") : Messages.getString("XDTDimensionDomainTargetError"), fragment instanceof XMLElementDefinition ? ((XMLElementDefinition) fragment).getQName() == null ? "(null)" : ((XMLElementDefinition) fragment).getQName() : fragment.getNodeName()));
	}

}
