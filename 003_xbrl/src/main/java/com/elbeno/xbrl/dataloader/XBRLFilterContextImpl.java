/*
 * Gathers the date extremes of a document's contexts so time filters can be matched against them.
 * processContexts walks the contexts once. It stores each period in a set and keeps the latest and
 * oldest instant, start date and end date, plus the longest and shortest duration. The getters
 * expose these values, and matches hands each stored period, with this object, to a filter. Values
 * build up across calls until clear resets them.
 */
package com.elbeno.xbrl.dataloader;

import com.elbeno.xbrl.mapper.filters.XBRLCTimeFilter;
import com.elbeno.xbrl.mapper.filters.XBRLFilterContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.TimeUtils;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.datatype.Duration;

public class XBRLFilterContextImpl implements XBRLFilterContext {

	// Data accumulators
	// NOTE - latest and oldest Instant refer to instant contexts
	// while the period and Duration fields refer to start/end date pairs
	private GregorianCalendar latestInstant = null;
	private GregorianCalendar latestPeriodStart = null;
	private GregorianCalendar latestPeriodEnd = null;
	private GregorianCalendar oldestInstant = null;
	private GregorianCalendar oldestPeriodStart = null;
	private GregorianCalendar oldestPeriodEnd = null;
	private Duration longestDuration = null;
	private Duration shortestDuration = null;
	
	/**
	 * Holds every period seen, forever periods included; as a set it keeps a period equal to one
	 * already held only once.
	 */
	private HashSet<XBRLPeriod> hsPeriods = new HashSet<XBRLPeriod>();

	public XBRLFilterContextImpl() {
		
	}

	public void processContexts(Iterator<XBRLContext> i) {
		for (XBRLContext c : GeneralIterable.asIterator(i)) {
			XBRLPeriod p = c.getPeriod();
			// Save the period for filter matching later
			hsPeriods.add(p);
			if (p.isInstant()) {
				GregorianCalendar gc = p.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
				// Latest
				if (latestInstant == null || gc.after(latestInstant)) {
					latestInstant = gc;
				}
				// Oldest
				if (oldestInstant == null || gc.before(oldestInstant)) {
					oldestInstant = gc;
				}
			}
			else if (!p.isForever()) {	// Forever ranges have no dates
				// Duration contexts
				GregorianCalendar startDate = p.getRawGregorianCalendarDate(XBRLPeriod.DATE_START);
				
				if (latestPeriodStart == null || startDate.after(latestPeriodStart)) {
					latestPeriodStart = startDate;
				}
				if (oldestPeriodStart == null || startDate.before(oldestPeriodStart)) {
					oldestPeriodStart = startDate;
				}
				
				GregorianCalendar endDate = p.getGregorianCalendarDate(XBRLPeriod.DATE_END);
				if (latestPeriodEnd == null || endDate.after(latestPeriodEnd)) {
					latestPeriodEnd = endDate;
				}
				if (oldestPeriodEnd == null || endDate.before(oldestPeriodEnd)) {
					oldestPeriodEnd = endDate;
				}

				
				// Example: periods lasting 3, 12 and 6 months leave longest at 12 and shortest at
				// 3. A comparison Duration cannot decide, such as one month against 30 days, gives
				// false, so the held value stays.
				Duration d = TimeUtils.calculateDuration(startDate, endDate);
				if (longestDuration == null || d.isLongerThan(longestDuration)) {
					longestDuration = d;
				}
				if (shortestDuration == null || d.isShorterThan(shortestDuration)) {
					shortestDuration = d;
				}
				
			}
		}
	}
	
	/**
	 * Must run between documents, or extremes and periods from the previous one leak into the
	 * next.
	 */
	public void clear() {
		latestInstant = null;
		latestPeriodStart = null;
		latestPeriodEnd = null;
		oldestInstant = null;
		oldestPeriodEnd = null;
		oldestPeriodStart = null;
		longestDuration = null;
		shortestDuration = null;
		
		hsPeriods.clear();
	}
	/**
	 * Each getter returns null until a context of its kind is processed; a document with only
	 * instant contexts leaves every start, end and duration value null.
	 */
	@Override
	public GregorianCalendar getLatestInstant() {
		return latestInstant;
	}
	@Override
	public GregorianCalendar getLatestStartDate() {
		return latestPeriodStart;
	}
	@Override
	public GregorianCalendar getLatestEndDate() {
		return latestPeriodEnd;
	}
	@Override
	public GregorianCalendar getOldestInstant() {
		return oldestInstant;
	}
	@Override
	public GregorianCalendar getOldestStartDate() {
		return oldestPeriodStart;
	}
	@Override
	public GregorianCalendar getOldestEndDate() {
		return oldestPeriodEnd;
	}
	@Override
	public Duration getLongestDuration() {
		return longestDuration;
	}
	@Override
	public Duration getShortestDuration() {
		return shortestDuration;
	}

	/**
	 * HashSet order is unspecified, so when several periods match, which one comes back is not
	 * fixed; null means none matched or nothing was processed.
	 */
	@Override
	public XBRLPeriod matches(XBRLCTimeFilter filter) {
		// Return the first matching period here
		for (XBRLPeriod p : hsPeriods) {
			if (filter.matches(p, this)) {
				return p;
			}
		}
		return null;
	}
}
