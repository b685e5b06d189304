/*
 * Matches facts by their context period in one of three modes held in ch: 'f' for forever, 'i' for
 * a single instant, and 'd' for a start and end pair. A filter is built from an instance period or
 * parsed from a "t:" string, and getAsString writes that string back. The same mode drives
 * in-memory pruning of a fact list, the HQL condition from getWhere and the dates bound by
 * setParameters.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLPeriod;
import com.elbeno.xbrl.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.Query;

public class TimeFilter implements XBRLFilterInterface {
	private String timeFrom;
	private String timeTo;
	private char ch;
	/**
	 * Set when setParameters cannot parse the stored dates. From then on hasWhereClause returns
	 * false.
	 */
	private boolean internalErrors=false;

	private TimeFilter(String timeFrom, String timeTo, char ch) {
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.ch = ch;
	}

	public void removeFactsNotPass(List<?> facts) {
		for(int i=0; i<facts.size(); i++) {
			Object o = facts.get(i);
			if(o instanceof XBRLFactItem) {
				XBRLFactItem f = (XBRLFactItem) o;
				XBRLPeriod period = f.getContext().getPeriod();
				// For 'f', any fact whose period is not forever is dropped. Facts that are not
				// XBRLFactItem are kept, and so is every fact under any other mode letter.
				if(this.ch=='f') {
					if(!period.isForever()) {
						facts.remove(i);
						i--;
					}
				} else if(this.ch=='i') {
					// The instant is formatted from a time-zone-normalised calendar with the same
					// iso8601 call used to build timeFrom, so the two strings can be compared
					// directly. A missing instant removes the fact.
					GregorianCalendar instant = TimeUtils.normalizeTimeZone(new GregorianCalendar());
					boolean delete = false;
					if(period.getInstant()==null) {
						delete = true;
					} else {
						instant.setTime(period.getInstant());
						String instantS = com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(instant, false, false);
						if(!timeFrom.equals(instantS))
							delete = true;
					}
					if(delete) {
						facts.remove(i);
						i--;
					}
				} else if(this.ch=='d') {
					GregorianCalendar start = TimeUtils.normalizeTimeZone(new GregorianCalendar());
					boolean delete = false;
					if(period.getStart()==null) {
						delete = true;
					} else {
						start.setTime(period.getStart());
						String startS = com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(start, false, false);
						GregorianCalendar end = TimeUtils.normalizeTimeZone(new GregorianCalendar());
						if(period.getEnd()==null) {
							delete = true;
						} else {
							end.setTime(period.getEnd());
							String endS = com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(end, false, false);
							// The start and the end must both be present and must equal the stored
							// strings, or the fact is removed.
							if(!timeFrom.equals(startS) || !timeTo.equals(endS))
								delete = true;
						}
					}
					if(delete) {
						facts.remove(i);
						i--;
					}
				}
			}
		}
	}

	public static XBRLFilterInterface newTimeFilter(com.elbeno.xbrl.om.instance.XBRLPeriod period) {
		if(period.isForever())
			return new TimeFilter("0001-01-01", "9999-12-31", 'f');
		if(period.isDuration())
			return new TimeFilter(
					com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(period.getRawGregorianCalendarDate(1), false, false),
					com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(period.getRawGregorianCalendarDate(2), false, false),
					'd');
		return new TimeFilter(
				com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(period.getRawGregorianCalendarDate(0), false, false),
				com.elbeno.xbrl.om.instance.XBRLPeriod.iso8601(period.getRawGregorianCalendarDate(0), false, false),
				'i');
	}

	public String getAsString() {
		// No separator precedes the mode letter, so newTimeFilter(String) reads it back as the
		// last character: "t:X;Yd" gives timeFrom X, timeTo Y and mode 'd'.
		return "t:" + timeFrom + ";" + timeTo + ch;
	}

	public static XBRLFilterInterface newTimeFilter(String excelFilterName) {
		// The prefix check is case-sensitive. The ';' is searched from index 2, and a string
		// without one yields null.
		if(!excelFilterName.startsWith("t:"))
			return null;
		int separator = excelFilterName.indexOf(";",2);
		if(separator<0)
			return null;
		int length = excelFilterName.length();
		return new TimeFilter(excelFilterName.substring(2, separator),
				excelFilterName.substring(separator+1, length-1),
				excelFilterName.charAt(length-1));
	}

	public String getWhere() throws IllegalAccessException {
		switch(ch) {
		case 'f':
			return "f.context.period.forever=true";
		case 'i':
			return "f.context.period.instant=:instant";
		case 'd':
			return "f.context.period.start=:start and f.context.period.end=:end";
		default:
			throw new IllegalAccessException("This method should not be called on this class");
		}
	}

	public boolean hasWhereClause() {
		return !this.internalErrors && (ch=='f' || ch=='i' || ch=='d');
	}

	public Query setParameters(Query q) throws IllegalAccessException {
		// Dates must be in yyyy-MM-dd form. A parse failure leaves the query unchanged and only
		// sets internalErrors.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		switch(ch) {
		case 'f':
			return q;
		case 'i':
			try {
				q = q.setDate("instant", sdf.parse(timeFrom));
				return q;
			} catch (ParseException e) {
				this.internalErrors = true;
				return q;
			}
		case 'd':
			try {
				q = q.setDate("start", sdf.parse(timeFrom));
				q = q.setDate("end", sdf.parse(timeTo));
				return q;
			} catch (ParseException e) {
				this.internalErrors = true;
				return q;
			}
		default:
			throw new IllegalAccessException("This method should not be called on this class");
		}
	}

	public boolean hasTables() {
		return false;
	}

	public String getTable() throws IllegalAccessException {
		throw new IllegalAccessException();
	}

	public String getTableWhere() throws IllegalAccessException {
		throw new IllegalAccessException();
	}
}
