package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.om.instance.XBRLPeriod;

import java.util.GregorianCalendar;

import javax.xml.datatype.Duration;

/**
 * The base interface for an XBRL filter context
 * 
 *
 */
public interface XBRLFilterContext {
    /**
     * @return The latest instant in the system
     */
    public GregorianCalendar getLatestInstant();

    /**
     * @return The latest start date in the system
     */
    public GregorianCalendar getLatestStartDate();

    /**
     * @return The latest end date in the system
     */
    public GregorianCalendar getLatestEndDate();

    /**
     * @return The oldest instant in the system
     */
    public GregorianCalendar getOldestInstant();

    /**
     * @return The oldest start date in the system
     */
    public GregorianCalendar getOldestStartDate();

    /**
     * @return The oldest end date in the system
     */
    public GregorianCalendar getOldestEndDate();
    
    /**
     * @return The longest duration in the system
     */
    public Duration getLongestDuration();

    /**
     * @return The shortest duration in the system
     */
    public Duration getShortestDuration();
    
    /**
     * Match a cTimeFilter
     * 
     * @param ctime The time filter
     * @return The matching period, <code>null</code> if no matches
     */
    public XBRLPeriod matches(XBRLCTimeFilter ctime);
}
