/*
 * Defines the mapper's period abstraction. It covers conversion to an XBRLPeriod and tests for
 * forever, instant, duration and macro periods. It also gives indexed access to dates as strings,
 * calendars or Date values, in raw or non-raw form, and cloning into the same container or another
 * one.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public interface MapperPeriod extends Cloneable {

	public XBRLPeriod getXBRLPeriod();
	
	public boolean isForever();
	public boolean isInstant();
	public boolean isDuration();
	public boolean isMacroPeriod();
	
	/**
	 * Dates are addressed by index, and setting one may be rejected with an
	 * XBRLValidationException.
	 */
	public void setDate(int index, String val) throws XBRLValidationException;
	public XBRLItem.PeriodType getPeriodType();
	
	public String getDate(int index, boolean includeTime);
	public GregorianCalendar getGregorianCalendarDate(int index);

	public String getRawDate(int index, boolean includeTime);
	public Date getRawDateUtil(int index);
	public GregorianCalendar getRawGregorianCalendarDate(int index);
	
	public String toString();
	
	public Iterator<XMLFragment> getElements();
	
	public boolean equals(Object o);
	public int hashCode();
	
	public MapperPeriod clone();
	public MapperPeriod clone(DTSContainer newCtn);

}
