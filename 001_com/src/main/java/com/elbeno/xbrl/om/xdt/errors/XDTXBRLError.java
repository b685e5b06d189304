/*
 * Builds the XDT XBRLError runtime exception. The localized message names the offending fragment
 * by its element QName, by "(null)" when that is unset, or otherwise by its DOM node name.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

public class XDTXBRLError extends XDTRuntimeException {
	private static final long serialVersionUID = -5689451645747267242L;
	private static QName errorQName = new QName("http://xbrl.org/2005/xbrldt/errors", "XBRLError");

	public XDTXBRLError(XMLFragment fragment) {
		super(errorQName, String.format(Messages.getString("XBRLError"), fragment instanceof XMLElementDefinition ? ((XMLElementDefinition) fragment).getQName() == null ? "(null)" : ((XMLElementDefinition) fragment).getQName() : fragment.getNodeName()));
	}

}
