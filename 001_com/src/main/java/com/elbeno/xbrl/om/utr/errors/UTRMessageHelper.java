/*
 * Builds the readable text shared by the UTR validation exception and inconsistency.
 * showListOfUnits joins one description per allowed unit, each produced by getUnitDefinition, and
 * both methods take their wording from Messages by key.
 */
package com.elbeno.xbrl.om.utr.errors;

import com.elbeno.xbrl.om.utr.UnitEntry;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Helper class to generate description messages for both error code and inconsistency
 *
 */
public abstract class UTRMessageHelper {

	/**
	 * QName under which both UTR error types report a numeric fact whose unit is not among the
	 * allowed ones.
	 */
	public static final QName qnNumericFactUtrInvalid = new QName("http://www.xbrl.org/2009/utr/errors", "error-NumericFactUtrInvalid", "utre");
	
	/**
	 * The private constructor together with the abstract modifier keeps the class from being
	 * instantiated; every member is static.
	 */
	private UTRMessageHelper() {
		
	}
	
	/*package*/ static String showListOfUnits(Collection<UnitEntry> units) {
		
		StringBuilder sb = new StringBuilder();
		
		// An empty collection gets the no-units sentence instead of a list. Two units give "A or
		// B", since separators go only between entries. Every branch ends with the to-be-used
		// suffix.
		if (units.size() == 0) {
			sb.append(Messages.getString("UTRUnitErrorNoUnitsAtAll") + ".");
		} else if (units.size() == 1) {
			sb.append(getUnitDefinition(units.iterator().next()));
		} else if (units.size() > 1) {
			boolean first = true;
			Iterator<UnitEntry> iter = units.iterator();
			while (iter.hasNext()) {
				if (first == false) {
					sb.append(" " + Messages.getString("UTRUnitErrorOr") + " ");
				}
				sb.append(getUnitDefinition(iter.next()));
				first = false;
			}
		}
		
		sb.append(" " + Messages.getString("UTRUnitErrorToBeUsed") + ".");
		
		return (sb.toString());
	}
	
	/*package*/ static String getUnitDefinition(UnitEntry un) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(" " + Messages.getString("UTRUnitErrorTheUnit") + " ");
		try {
			sb.append(new String(XmlFormater.format(un.getDefinition())));
		} catch (IOException e) {
			// the definition is left out when it cannot be formatted
		}
		sb.append(" " + Messages.getString("UTRUnitErrorDefinedAs") + " "); 
		// An empty unit namespace is shown as the any-namespace wording in braces rather than as
		// "{}".
		if (un.getUnitNS().isEmpty()) {
			sb.append("{" + Messages.getString("UTRUnitErrorAnyNamespace") + "}");
		} else {
			sb.append("{" + un.getUnitNS() + "}");
		}
		sb.append(un.getItemTypeLocalName());
		
		return (sb.toString());
	}
	
}
