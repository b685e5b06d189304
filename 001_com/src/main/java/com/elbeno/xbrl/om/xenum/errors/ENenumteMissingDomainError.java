/*
 * Reports a taxonomy error for a concept that lacks an enumeration domain. The message comes from
 * a localized format string filled with the concept's QName as rendered by XMLTools.
 */
package com.elbeno.xbrl.om.xenum.errors;

import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class ENenumteMissingDomainError extends ENenumError {
	private static final long serialVersionUID = 788782740297971123L;

	public ENenumteMissingDomainError(QName concept) {
		super(610, new QName("http://xbrl.org/2014/extensible-enumerations/taxonomy-errors", "MissingDomainError", "enumte") ,String.format(Messages.getString("ENenumteMissingDomainError"),
				XMLTools.qnameToString2(concept)));
		
	}
}
