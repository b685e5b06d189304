/*
 * An aspect over units whose values can be set, exposing the unit array and how many members it
 * holds.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.Aspect;

public interface UnitsAspectInterface extends Aspect<XBRLUnit>, MutableAspectValue 
{
	public XBRLUnit[] getUnits() throws XTValidationException;
	
	public int getMembersCount();

}
