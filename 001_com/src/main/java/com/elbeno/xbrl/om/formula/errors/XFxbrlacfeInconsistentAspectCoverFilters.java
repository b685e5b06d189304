/*
 * Raises inconsistentAspectCoverFilters in the aspect-cover filter error namespace with the
 * xbrlacfe prefix. The message text is read from the resource bundle under this class's key.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;

import javax.xml.namespace.QName;

public class XFxbrlacfeInconsistentAspectCoverFilters extends XFValidationException {

	private static final long serialVersionUID = 467444822557112666L;

	/**
	 * The description comes straight from the resource lookup, with no format arguments applied.
	 */
	public XFxbrlacfeInconsistentAspectCoverFilters(XBRLAspectCoverFilter aspectCoverFilter, XBRLAspectCoverFilter otherAspectCoverFilter) {
		super( new QName(XBRLACFE,  "inconsistentAspectCoverFilters", XBRLACFEPFX), Messages.getString("XFxbrlacfeInconsistentAspectCoverFilters"));
	}

}
