/*
 * Reports a taxonomy error for a concept that lacks an enumeration link role. The message comes
 * from a localized format string filled with the concept's QName as rendered by XMLTools.
 */
package com.elbeno.xbrl.om.xenum.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class ENenumteMissingLinkRoleError extends ENenumError {
	private static final long serialVersionUID = -3350464300183340563L;

	public ENenumteMissingLinkRoleError(QName concept) {
		super(610, new QName("http://xbrl.org/2014/extensible-enumerations/taxonomy-errors", "MissingLinkRoleError", "enumte") ,String.format(Messages.getString("ENenumteMissingLinkRoleError"),
				XMLTools.qnameToString2(concept)));
		
	}
}
