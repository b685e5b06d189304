package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmValue;

/**
 * TABLE 8 Table
 */
public interface ScenarioAspectInterface 
	{
	/**
	 * TABLE 8 Scenario
	 */
	public XdmValue getScenario(XBRLStructuralTable table)  throws XFValidationException;
	}
