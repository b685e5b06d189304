/*
 * Contract for a period aspect that exposes several periods: a period type per fact, the array of
 * periods and their count, on top of Aspect and MutableAspectValue.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

/**
 * TABLE 9 Table
 */
public interface PeriodsAspectInterface extends Aspect<XBRLPeriod>, MutableAspectValue
	{
	public XBRLItem.PeriodType getPeriodType(XBRLItem fact);

	public XBRLPeriod[] getPeriods() throws XFValidationException;

	public int getMembersCount();

	}
