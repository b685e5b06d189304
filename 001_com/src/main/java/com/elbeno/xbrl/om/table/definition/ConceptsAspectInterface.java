/*
 * An aspect that enumerates several settable concepts and exposes the concept array and its number
 * of member slots.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

public interface ConceptsAspectInterface extends Aspect<QName>, MutableAspectValue {
	XMLElementDefinition[] getConcepts() throws XTValidationException;
	
	int getMembersCount();
}
