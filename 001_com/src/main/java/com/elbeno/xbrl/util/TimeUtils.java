package com.elbeno.xbrl.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;

public class TimeUtils {
	private static DatatypeFactory dataTypeFactory = null;
	
	private TimeUtils() {
		
	}
	
	/**
	 * Creates a new gregorian calendar with no time zone.
	 * 
	 * @return the normalized calendar
	 */
	public static GregorianCalendar newGregorianCalendar() {
		// The zone has a zero offset and no daylight saving rules, so field values equal UTC for
		// the same instant.
		return normalizeTimeZone(new GregorianCalendar( getNoTimeZoneTimeZone() ) );
	}
	
	
	/**
	 * Creates a new gregorian calendar with no time zone, set to the
	 * given date.
	 * 
	 * @return the normalized calendar
	 */
	public static GregorianCalendar newGregorianCalendar(Date date) {
		GregorianCalendar cal = new GregorianCalendar( getNoTimeZoneTimeZone() );
		cal.setTimeInMillis( date.getTime() );
		return normalizeTimeZone(cal);
	}
	
	
	/**
	 * Normalizes time zone properties for the given calendar
	 * 
	 * @param cal
	 * @return the same calendar
	 */
	public static GregorianCalendar normalizeTimeZone(GregorianCalendar cal) {
		cal.setTimeZone( getNoTimeZoneTimeZone() );
		// Pinning both offset fields to zero keeps the computed time at a zero offset, so field
		// values read back match UTC.
		cal.set(GregorianCalendar.ZONE_OFFSET, 0);
		cal.set(GregorianCalendar.DST_OFFSET, 0);
		// Never apply a Julian calendar
		cal.setGregorianChange(new Date(Long.MIN_VALUE) );
		return cal;
	}

	/**
	 * returns the ROOT locale
	 * 
	 * @return the ROOT locale
	 */
	public static Locale getLocaleNoLocale() {
		return Locale.ROOT;
	}
	
	public static TimeZone getNoTimeZoneTimeZone() {
		// A new zone object is built on each call, with offset 0 and no daylight saving rules.
		return new SimpleTimeZone(0, "LLL");
	}
	
	
	/**
	 * Calculates the difference between 2 time stamps.
	 * Only years, months, days, hours, minutes and seconds are
	 * taken into consideration.
	 * 
	 * @param from Start time stamp
	 * @param to End time stamp
	 * 
	 * @return Duration between both the dates
	 * 
	 */
	public static Duration calculateDuration(GregorianCalendar from, GregorianCalendar to) {
		// Years and months are compared as calendar fields, e.g. from 2020-05 to 2021-03 gives
		// years 1, months -2, which becomes 10 months and 0 years.
		int years, months, days, hours, minutes, seconds;
		boolean bPos = true;
		
		years = to.get( Calendar.YEAR) - from.get( Calendar.YEAR);
		months = to.get( Calendar.MONTH) - from.get( Calendar.MONTH);
		int totalMonths = years * 12 + months;
		if (totalMonths < 0) { bPos = false; totalMonths = -totalMonths; }
		years = totalMonths / 12;
		months = totalMonths % 12;
		// Days, hours, minutes and seconds do not borrow from the larger unit; a negative
		// difference becomes 0.
		days = to.get( Calendar.DAY_OF_MONTH) - from.get( Calendar.DAY_OF_MONTH);
		if (days < 0) { days = 0; }

		hours = to.get( Calendar.HOUR_OF_DAY ) - from.get( Calendar.HOUR_OF_DAY );
		if (hours < 0) { hours = 0; }
		minutes = to.get( Calendar.MINUTE ) - from.get( Calendar.MINUTE );
		if (minutes < 0) { minutes = 0; }
		
		seconds = to.get( Calendar.SECOND ) - from.get( Calendar.SECOND );
		if (seconds < 0) { seconds = 0; }
		
		return getDataTypeFactory().newDuration(bPos, years, months, days, hours, minutes, seconds);
	}
	
	private static DatatypeFactory getDataTypeFactory() {
		// Created on first use; a configuration failure is rethrown unchecked.
		if ( dataTypeFactory == null ) {
			try {
				dataTypeFactory	= DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
		
		return dataTypeFactory; 
	}
	
	/**
	 * Creates a duration object from an ISO 8601 duration. Internally 
	 * uses a {@link DatatypeFactory}.
	 * 
	 * @param duration ISO 8601 duration
	 * @return Duration
	 * @throws IllegalArgumentException If duration doesn't correspond to the ISO 8601 format
	 */
	public static Duration createDuration(String duration) {
		return getDataTypeFactory().newDuration(duration);
	}
	
	/**
	 * creates a readable duration description
	 * 
	 * @param time time in milliseconds
	 * 
	 * @return a string containing the time split into days, hours, minutes and seconds
	 */
	public static String toTime(long time) {
		final long C60S  = 60l*1000l; 
		final long C60M  = 60l*C60S; 
		final long C24H  = 24l*C60M;

		StringBuilder ret = new StringBuilder();
		long last;
		boolean bf = false;
		
		// Example: 90061500 ms gives 1 day, 1 hour, 1 minute and 1.5 seconds.
		if (time >= C24H) {
			bf = true;
			last = time / C24H;
			time -= last * C24H;
			ret.append( last );
			ret.append( " " );
			ret.append( TextTools.pluralize( TextTools.upperFirstLetter(Messages.getString("TimeUtils.toTime.day")), last ) );
		}
		
		// Once a larger unit is printed, every smaller unit follows even when it is 0.
		if (bf || (time >= C60M)) {
			bf = true;
			last = time / C60M;
			time -= last * C60M;
			if (ret.length() > 0) {
				ret.append( " " );
			}
			
			ret.append( last );
			ret.append( " " );
			ret.append( TextTools.pluralize( TextTools.upperFirstLetter(Messages.getString("TimeUtils.toTime.hour")), last) );
		}
		
		if (bf || (time >= C60S )) {
			last = time / C60S;
			time -= last * C60S;

			if (ret.length() > 0) {
				ret.append( " " );
			}
			
			ret.append( last );
			ret.append( " " );
			ret.append( TextTools.pluralize( TextTools.upperFirstLetter(Messages.getString("TimeUtils.toTime.minute")), last ) );
		} 
		
		// Seconds are always appended, so 0 ms still yields a seconds part.
		if (ret.length() > 0) {
			ret.append( " " );
		}
		
		float flast = ((float)time) / 1000.f;
		
		ret.append( flast );
		ret.append( " " );
		ret.append( TextTools.pluralize( TextTools.upperFirstLetter(Messages.getString("TimeUtils.toTime.second")), flast ) );
		
		return ret.toString();
	}
	
	/**
	 * returns the largest day of the month
	 * 
	 * @param month month
	 * @param year the year
	 * @return gets the number of days of the month
	 */
	public static int getLastMonthDay(int month, int year) {
		int ret;
		// The month is zero-based as in Calendar, e.g. month 1 of 2024 gives 29.
		GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
		ret = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		return ret;
	}
	
	/**
	 * Create a date formatter that uses the ISO 8601 template: 
	 * 'yyyy-MM-dd&apos;T&apos;HH:mm:ss&apos;Z&apos;'
	 * and no time zone
	 * 
	 * @return the formatter
	 */
	public static SimpleDateFormat getISO8601ZuluFormatter() {
		// The quoted 'Z' is a literal, so every output ends with Z whatever zone is set. A new
		// formatter is returned per call, so each caller owns its own.
		SimpleDateFormat sbt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sbt.setTimeZone( TimeZone.getTimeZone( "LLL" ) );
		return sbt;
	}
	
	/**
	 * Parse iso8601 date using saxon
	 * 
	 * @param iso8601Date the date string to parse
	 * 
	 * @return the parsed date
	 * @throws RuntimeException in case the date could not be parsed
	 */
	public static Date parseIso8601Date(String iso8601Date) {
		Exception e = null;
		
		try {
			// A full dateTime is tried first; on failure the string is parsed as a date only.
			return ((DateTimeValue)DateTimeValue.makeDateTimeValue(iso8601Date, new ConversionRules()).asAtomic()).getCalendar().getTime();
		} catch (ValidationException e1) {
			try {
				return new DateValue(iso8601Date).getCalendar().getTime();
			} catch (ValidationException e2) {
				// Only the date-only failure is attached as the cause.
				throw new RuntimeException("Invalid ISO8601 date: " + iso8601Date, e2 );
			}
		}
	}	
}
