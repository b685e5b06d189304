/*
 * An aspect whose member is a concept QName, resolved against a structural table; resolving may
 * throw a validation error.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import javax.xml.namespace.QName;

public interface ConceptAspectInterface extends Aspect<QName> {
	QName getConcept(XBRLStructuralTable table) throws XTValidationException;

	@Override
	void resetNode();
}
