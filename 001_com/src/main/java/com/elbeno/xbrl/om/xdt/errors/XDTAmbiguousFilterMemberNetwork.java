/*
 * Wraps an ambiguous filter member network finding in an XDT validation exception, putting the
 * filter name, filter id and network id into a localized message.
 */
package com.elbeno.xbrl.om.xdt.errors;

import javax.xml.namespace.QName;

public class XDTAmbiguousFilterMemberNetwork extends XDTValidationException {
	private static final long serialVersionUID = 5604829648400410727L;

	public XDTAmbiguousFilterMemberNetwork(String filterName, String filterId, String netwrokId) {
		super(new QName(""), String.format(Messages.getString("XDTAmbiguousFilterMemberNetwork"), filterName, filterId, netwrokId));
	}

}
