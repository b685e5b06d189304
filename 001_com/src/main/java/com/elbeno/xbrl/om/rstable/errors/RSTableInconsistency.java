/*
 * Wraps a caller's message as a TableActionInconsistency error and appends the offending action's
 * toString(); a null action throws NullPointerException.
 */
package com.elbeno.xbrl.om.rstable.errors;

import com.elbeno.xbrl.om.rstable.RSTableAction;

import javax.xml.namespace.QName;

public class RSTableInconsistency extends RSTableInconsistencyBase {

	public RSTableInconsistency(RSTableAction action, String message ) {
		super(new QName(namespaceErrors, "TableActionInconsistency", prefixErrors), message + " Produced by: " + action.toString() );
	}
}
