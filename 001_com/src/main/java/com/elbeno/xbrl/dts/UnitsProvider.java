package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Iterator;

/**
 * Provides the suggested units for an item and is notified when a numeric
 * fact changes its unit.
 */
public interface UnitsProvider {

	public abstract Iterator<XBRLUnit> getSuggestedUnits(XBRLItem item);	
	
	/**
	 * Receives the previous unit first, then the new one.
	 */
	public abstract void factChangedUnit(XBRLFactNumeric fact, XBRLUnit oldU, XBRLUnit newU);
}
