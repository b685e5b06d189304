/*
 * Converts between text dates in the Indian national (Saka) calendar and Gregorian xs:date values.
 * forward reads day, month and year, maps them through IXTUtils to Saka parts and converts them to
 * Gregorian. backward converts a yyyy-mm-dd string into Saka parts and prints it with an English
 * month name. evaluateItem turns a null result from forward into an XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * 
 * Implementation of the following transformations:
 * 
 * calindaymonthyear 
 * 
 * Date in the Indian national (Saka) calendar using day of month, month name and
 * numeric year.
 * 
 * Input data: DD month YY or DD month YYYY
 * Return value: Gregorian date value.
 * 
 */
public class IXT3_calindaymonthyear extends IXTForwardBackwardDate {

	
	/**
	 * The day has one or two digits, the month is two Devanagari digits or a run of non-space,
	 * non-digit characters, and the year has exactly two or four digits. The parts are separated
	 * by single whitespace characters.
	 */
	private static Pattern pattern = Pattern.compile(
			"^\\s*([0-9\\u0966-\\u096F]{1,2})\\s([\\u0966-\\u096F]{2}|[^\\s0-9\\u0966-\\u096F]+)\\s([0-9\\u0966-\\u096F]{2}|[0-9\\u0966-\\u096F]{4})\\s*$");

	@Override
	public GDateValue forward(String s) throws XPathException {
		
		Matcher matcher = pattern.matcher(s);
		if (matcher.matches() && matcher.groupCount() == 3) {
					
			String month_pa = matcher.group(2);
			
			int month = IXTUtils.toMonthPa(month_pa);									
			
			int day = Integer.parseInt(matcher.group(1));

			String year_in = matcher.group(3);
			
			// The month and day are resolved before the year because toYearIn takes them as well.
			int year = IXTUtils.toYearIn(year_in, month, day);
					
			// saka to gregorian conversion 
			int[] day_month_year = IXTUtils.sakaToGregorian(year, month, day);
			
			// An empty array from the conversion makes forward return null. Otherwise the elements
			// are read in the order year, month, day.
			if (day_month_year.length > 0) {
				
				DateValue date = new DateValue(
					String.format("%04d-%02d-%02d", day_month_year[0], day_month_year[1], day_month_year[2]));
				date.setTimezoneInMinutes(Integer.MIN_VALUE);
				return date;
			}
		}
		
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		
		String s = item.getStringValue();
		int offset = 0;
	
		// Only a ten-character yyyy-mm-dd string is converted: 2020-03-22 gives 2020, 03 and 22.
		// Any other length returns null.
		if (s.length() - offset == 10) {
			
			// gregorian to saka conversion 
			int year = IXTUtils.toYear(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(5, 7));
			int day = Integer.parseInt(s.substring(8, 10));		
			
			int[] day_month_year = IXTUtils.gregorianToSaka(year, month, day);			

			// The Saka parts print day first, then the month name, then the year padded to at
			// least two digits.
			return String.format("%d %s %02d", day_month_year[2], IXTUtils.toIndianMonthName(day_month_year[1], "en"), day_month_year[0]);
		}
		
		return null;
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		String s = argument[0].evaluateItem(context).getStringValue();
		GDateValue date = forward(s);
		if(date != null) {
			return date;
		} else {
			throw new XPathException("Invalid input value '" + s + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
		}
	}
}
