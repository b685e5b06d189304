/*
 * Parses a day, month and year written with Latin or Devanagari digits into an xs:date with no
 * timezone, and formats a yyyy-mm-dd value back as day, month name and year. The month may be a
 * name that IXTUtils recognises or a two-digit number. evaluateItem applies forward to its first
 * argument and reports a null result as XPTY0004.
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
 * datedaymonthyearin 
 * 
 * Date spelled using calendar day of month, month name or number and numeric year.
 * Latin or Devanagari digits might be used.
 * 
 * Input data: DD month YY or DD month YYYY
 * Return value: Gregorian date value.
 * 
 */
public class IXT3_datedaymonthyearin extends IXTForwardBackwardDate {

	/**
	 * The day has one or two digits, the month is two Devanagari digits or any run of non-space,
	 * non-digit characters, and the year has exactly two or four digits. Single whitespace
	 * characters separate the parts.
	 */
	private static Pattern pattern = Pattern.compile(
			"^\\s*([0-9\\u0966-\\u096F]{1,2})\\s([\\u0966-\\u096F]{2}|[^\\s0-9\\u0966-\\u096F]+)\\s([0-9\\u0966-\\u096F]{2}|[0-9\\u0966-\\u096F]{4})\\s*$");

	@Override
	public GDateValue forward(String s) throws XPathException {
		
		Matcher matcher = pattern.matcher(s);
		if (matcher.matches() && matcher.groupCount() == 3) {
			
			String year_in = matcher.group(3);
			int year = IXTUtils.toYear(year_in);			
				
			// Integer.parseInt accepts any Unicode decimal digit, so Devanagari day digits parse
			// as well as Latin ones.
			int day = Integer.parseInt(matcher.group(1));
			String month = matcher.group(2);
			int month_i  = IXTUtils.toMonthEx(month);
			
			// A negative result means the text is not a known month name, so it is retried as a
			// number. Text that is neither a name nor a number returns null.
			if (month_i < 0) {
				try {				
					month_i = Integer.parseInt(matcher.group(2));
	            } catch (NumberFormatException e) {
	            	return null;
	            }
			}
			
			DateValue dateValue =  new DateValue(String.format("%04d-%02d-%02d", year, month_i, day));
			dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);

			return dateValue;
		}
		
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		
		String s = item.getStringValue();
		String r;
		int offset = 0;
				
		// Only ten-character yyyy-mm-dd strings are formatted; any other length returns null.
		if (s.length() - offset == 10) {
			
			int year = IXTUtils.toYear(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(5, 7));			
			int day = Integer.parseInt(s.substring(8, 10));
			
			// Years 100 to 999 print padded to four digits. Years 2000 to 2099 keep their last two
			// digits, so 2012-06-19 ends in 12. Every other year prints as it is.
			if (year < 1000 && year >= 100) {
				r = String.format("%d %s %04d", day, IXTUtils.toMonthName(month, "in"), year);
				
			} else {
				// extract the last two digits
				year = (year >= 2100) ? year : ((year < 2000) ?  year : (year-2000));

				r = String.format("%d %s %d", day, IXTUtils.toMonthName(month, "in"), year);
			}
			
			return r;
		}
		
		return null;
	}
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		String s = argument[0].evaluateItem(context).getStringValue();
		GDateValue date = forward(s);
		if (date != null) {
			return date;
		} else {
			throw new XPathException("Invalid input value '" + s + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
		}
	}
}
