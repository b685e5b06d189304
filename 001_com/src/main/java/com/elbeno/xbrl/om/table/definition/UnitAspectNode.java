/*
 * Resolves the unit aspect of an aspect node: setValues fills the unit list, and getMember and
 * getLabel map a cell header's index into it. Before setValues runs, the list is a fresh array of
 * null slots whose length depends on the parent's includeUnreportedValue flag. clear drops both
 * fields, so no other call works after it.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.instance.unit.UnitToString;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.Set;

public class UnitAspectNode implements UnitsAspectInterface, HasAspectNode
{
	private XBRLUnit[] units = null;
	private XBRLAspectNode parent;
	
	public UnitAspectNode(XBRLAspectNode parent)
	{
		this.parent = parent;
	}

	/*
	 *	Related to HasAspectNode
	 * 
	 */
	
	public XBRLAspectNode getAspectNode()
	{
		return this.parent;
	}

	/*
	 * Related to Aspect
	 * 
	 */

	public Object getAspectClashIdentity() 
	{
		return 4;
	}

	public int getAspectType() 
	{
		return 4;
	}

	/*
	 * Related to UnitsAspectInterface
	 * 
	 */

	public XBRLUnit[] getUnits() 
	{
		// Without stored units, a new array is returned on each call. It holds one null entry when
		// the parent includes unreported values and is empty otherwise.
		return units == null ? new XBRLUnit[getMembersCount()] : units;
	}

	public int getMembersCount() 
	{
		return units == null ? (parent.isIncludeUnreportedValue() ? 1 : 0) : units.length;
	}

	/*
	 * Related to MutableAspectValue
	 * 
	 */
	
	public void setValues(Set<?> unitsSet) 
	{
		// Extra trailing slot stays null for the unreported value
		units = new XBRLUnit[unitsSet.size() + (parent.isIncludeUnreportedValue() ? 1 : 0)];
		units = unitsSet.toArray(units);
	}

	/**
	 * Uses the first non-null header that finds this aspect. An index outside the unit array, or
	 * the trailing null slot, yields null.
	 */
	public XBRLUnit getMember(XBRLStructuralTable xbrlStructuralTable, CellHeader[] cellHeaders) 
	{
		for (int i = 0; i < cellHeaders.length; i++)
		{
			CellHeader coherentHeader = cellHeaders[i];
			if (coherentHeader == null) 
				continue;
			CellHeader find = coherentHeader.findAspect(this, null);
			if (find != null)
			{
				int index = find.getIndexNumber();
				if (index < 0)
					return null;
				XBRLUnit[] unitsTmp = getUnits();
				if (index >= unitsTmp.length)
					return null;
				return unitsTmp[index];
			}
		}
		return null;
	}

	/**
	 * Out-of-range indexes give a message string instead of an exception, and a null slot is shown
	 * as (null).
	 */
	public String getLabel(CellHeader cellHeader) 
	{
		int index = cellHeader.getIndexNumber();
		if (index < 0)
			return "Invalid index value " + index;
		XBRLUnit[] unitsTmp = getUnits();
		if (index >= unitsTmp.length)
			return "Invalid index value " + index;
		XBRLUnit u = unitsTmp[index];
		return (u != null ? UnitToString.getUnitString(u) : "(null)");
	}

	/*
	 * Related to Clearable
	 * 
	 */
	
	public void clear() 
	{
		parent = null;
		units = null;
	}

	public void resetNode() {}
}
