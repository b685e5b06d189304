package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

/**
 * Period aspect. PeriodAspectNode always throws UnsupportedOperationException from getPeriodType,
 * so callers must be prepared for that.
 */
public interface PeriodAspectInterface extends Aspect<XBRLPeriod> {

	/**
	 * Get the period type of the XBRLPeriod linked to this PeriodAspectInterface for a specified item
	 * @param item The item to get period type from
	 * @return the period type
	 */
	public XBRLItem.PeriodType getPeriodType(XBRLItem item);

	/**
	 * Returns the period or <code>null</code> if the period is not known with confidence which can occur if selection
     * expression is used within an aspectRule
	 * @param structuralTable The XBRL structural table
	 * @return The period or <code>null</code> if unknown
	 * @throws XFValidationException 
	 */
	public XBRLPeriod getPeriod(XBRLStructuralTable structuralTable) throws XFValidationException;

}
