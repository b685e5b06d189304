/*
 * Builds the XDT DomainMemberTargetError runtime exception with a localized message that names the
 * fragment at fault.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

public class XDTDomainMemberTargetError extends XDTRuntimeException {
	private static final long serialVersionUID = 1722027729583760955L;
	private static QName errorQName = new QName("http://xbrl.org/2005/xbrldt/errors", "DomainMemberTargetError");

	public XDTDomainMemberTargetError(XMLFragment fragment) {
		// Names the fragment the same way as the other target errors: the element QName, "(null)"
		// if it is unset, or otherwise the DOM node name.
		super(errorQName, String.format(Messages.getString("DomainMemberTargetError"), fragment instanceof XMLElementDefinition ? ((XMLElementDefinition) fragment).getQName() == null ? "(null)" : ((XMLElementDefinition) fragment).getQName() : fragment.getNodeName()));
	}

}
