/*
 * Builds the XDT DimensionError runtime exception for an item. The message contains the item's
 * QName, or "(null)" when it has none.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import javax.xml.namespace.QName;

public class XDTDimensionError extends XDTRuntimeException {
	private static final long serialVersionUID = -465945380195663804L;
	private static QName errorQName = new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionError");

	public XDTDimensionError(XBRLItem fragment) {
		super(errorQName, String.format(Messages.getString("XDTDimensionError"), fragment.getQName() == null ? "(null)" : fragment.getQName()));
	}

}
