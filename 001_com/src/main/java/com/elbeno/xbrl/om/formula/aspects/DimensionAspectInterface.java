package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

/**
 * Rules that set a dimension's value in an FContext for a given element.
 */
public interface DimensionAspectInterface {
	
	public void resolve(XMLElementDefinition element,FContext context, QName dim) throws XFValidationException;

	public QName getDimension();

	
}
