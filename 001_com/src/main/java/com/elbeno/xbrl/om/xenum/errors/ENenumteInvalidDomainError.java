/*
 * Reports a taxonomy error for a concept whose enumeration domain is invalid. The message comes
 * from a localized format string filled with the concept's QName as rendered by XMLTools.
 */
package com.elbeno.xbrl.om.xenum.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class ENenumteInvalidDomainError extends ENenumError {
	private static final long serialVersionUID = 5641291561477792036L;

	public ENenumteInvalidDomainError(QName concept) {
		super(610, new QName("http://xbrl.org/2014/extensible-enumerations/taxonomy-errors", "InvalidDomainError", "enumte") ,String.format(Messages.getString("ENenumteInvalidDomainError"),
				XMLTools.qnameToString2(concept)));
		
	}
}
