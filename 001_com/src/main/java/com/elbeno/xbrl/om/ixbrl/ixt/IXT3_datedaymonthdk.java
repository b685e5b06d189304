/*
 * Parses Danish day-and-month text such as "13. okt" or "9. jan." into an xs:gMonthDay with no
 * timezone. It also formats a date, gMonthDay or month-day string back into Danish text.
 * evaluateItem passes the string value of its first argument to forward and raises XPTY0004 when
 * forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * 
 * Implementation of the following transformations:
 * 
 * datedaymonthdk
 * 
 * Date spelled in Danish using calendar day of month and literal
 * month name. If day has one character, leading zero might be given.
 * 
 * Input data: DD(.)(-) month (.) Return value: gDay - gMonthrepresentation
 * and discard year (13.)(-) okt -> --10-13 
 * (9.)(-) jan. -> --01-09
 * 
 */
public class IXT3_datedaymonthdk extends IXTForwardBackwardDate {

	/**
	 * The groups are the day digits, a three-letter month stem matched without regard to case, any
	 * further letters of the month name, and any trailing dots. Any run of non-digits may separate
	 * the day from the month, so "13.-okt" also matches.
	 */
	private static Pattern pattern = Pattern.compile(
			"^\\s*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)([A-Za-z]*)([.]*)\\s*$", Pattern.CASE_INSENSITIVE);

	@Override
	public GDateValue forward(String s) throws XPathException {

		Matcher matcher = pattern.matcher(s);
		if (matcher.matches() && matcher.groupCount() == 4) {

			int day = Integer.parseInt(matcher.group(1));

			int month = IXTUtils.toMonth(matcher.group(2));
			// If toMonth returns a value that is not above zero, forward returns null.
			if (month > 0) {
				
				boolean group3Empty = matcher.group(3).isEmpty();
				boolean group4Empty = matcher.group(4).isEmpty();
					
				// Extra letters alone or dots alone are accepted, but not both together: "okt",
				// "okt." and "oktober" pass, while "januar." is rejected.
				if ((group3Empty && group4Empty) || (group3Empty && !group4Empty) || (!group3Empty && group4Empty)) {

					// Day 9 with month 1 gives the lexical form --01-09.
					GMonthDayValue dateValue = (GMonthDayValue) GMonthDayValue.makeGMonthDayValue(
						String.format("--%02d-%02d", month, day)).asAtomic();
					// Integer.MIN_VALUE leaves the value without a timezone.
					dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);

					return dateValue;
				}
			}
		}

		return null;
	}
	
	@Override
	public String backward(Item item) throws XPathException {

		String s = item.getStringValue();
		String r;
		int offset = 0;

		// The input length selects the layout: 10 means yyyy-mm-dd, 7 means --mm-dd and 5 means
		// mm-dd. Each branch reads the month and day at fixed offsets and prints a two-digit day,
		// a dot and the Danish month name, so --10-13 becomes "13." followed by that name. Any
		// other length returns null.
		if (s.length() - offset == 10) {

			int month = Integer.parseInt(s.substring(5, 7));

			int day = Integer.parseInt(s.substring(8, 10));

			r = String.format("%02d. %s", day, IXTUtils.toMonthName(month, "dk"));

			return r;

		} else if (s.length() - offset == 7) {

			int month = Integer.parseInt(s.substring(2, 4));

			int day = Integer.parseInt(s.substring(5, 7));

			r = String.format("%02d. %s", day, IXTUtils.toMonthName(month, "dk"));

			return r;

		} else if (s.length() - offset == 5) {

			int month = Integer.parseInt(s.substring(0, 2));

			int day = Integer.parseInt(s.substring(3, 5));

			r = String.format("%02d. %s", day, IXTUtils.toMonthName(month, "dk"));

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
