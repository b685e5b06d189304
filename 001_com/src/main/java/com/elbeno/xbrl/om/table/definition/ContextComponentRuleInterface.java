/*
 * A rule that yields an XdmValue for a given structural table, plus a resetNode hook.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmValue;

public interface ContextComponentRuleInterface {
	public XdmValue getValue(XBRLStructuralTable owner);
	
	public void resetNode();
}
