/*
 * Supplies a rule's concept definition and reports whether that concept is fixed without reference
 * to evaluated facts.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

public interface ConceptAspectInterface {
	
	public XMLElementDefinition getConcept() throws XFValidationException;
	
	public boolean isStaticConcept() throws XFValidationException;
	
	
	
}
