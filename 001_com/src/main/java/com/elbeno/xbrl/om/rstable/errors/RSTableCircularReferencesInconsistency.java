/*
 * Builds the RSTable error for actions that refer to one another in a cycle, naming the table and
 * every offending action in the message.
 */
package com.elbeno.xbrl.om.rstable.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.rstable.RSTableAction;
import com.elbeno.xbrl.om.table.definition.XBRLTable;

import java.util.Set;

import javax.xml.namespace.QName;

public class RSTableCircularReferencesInconsistency extends RSTableInconsistencyBase {

	public RSTableCircularReferencesInconsistency(XBRLTable table, Set<RSTableAction> offensiveActions ) {
		super(new QName(namespaceErrors, "CircularReference", prefixErrors), "Processing table " + XBRLResource.getResourceIdentifier(table) + " there is a circular reference involving actions " + actionsSetToString(offensiveActions) + " !");
	}	
	
	/**
	 * The separator is written only once something precedes it, so identifiers A and B give "A, B"
	 * and an empty set gives an empty string.
	 */
	private static String  actionsSetToString(Set<RSTableAction> offensiveActions) {
		StringBuilder sb = new StringBuilder();
		for( RSTableAction action : offensiveActions) {
			if (sb.length()>0 ) sb.append(", ");
			sb.append(XBRLResource.getResourceIdentifier(action));
		}
		return sb.toString();
	}	
}
