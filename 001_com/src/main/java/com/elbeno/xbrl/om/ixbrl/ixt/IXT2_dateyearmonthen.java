/*
 * Parses English year-and-month text into an xs:gYearMonth and renders a date or year-month back
 * into that text. forward does the matching and conversion. evaluateItem applies it to the
 * function's first argument and raises XPTY0004 when it yields null. backward is the reverse path
 * and does not use the pattern.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * <pre>
2011 March
2011 Mar
11 MARCH
 * </pre>
 * 
 */
public class IXT2_dateyearmonthen extends IXTForwardBackwardDate {

	/**
	 * The year is one or two digits or exactly four, and any run of non-digits may separate it
	 * from the month. Month names match only in full, three-letter or all-capital forms, so
	 * "march" or "Sept" fail.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2}|[0-9]{4})[^0-9]+(January|February|March|April|May|June|July|August|September|October|November|December|Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|JANUARY|FEBRUARY|MARCH|APRIL|MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)\\s*$");

	@Override
	public GDateValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches() && m.groupCount() == 2) {
			int year = IXTUtils.toYear(m.group(1));
			int month = IXTUtils.toMonth(m.group(2));
			return (GDateValue) GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", year, month), new ConversionRules())
					.asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		String value = item.getStringValue();
		int l = value.length();
		// Accepts an xs:date such as "2010-11-05" (10 characters) or an xs:gYearMonth such as
		// "2010-11" (7 characters); the day is never used.
		if (l != 10 && l != 7)
			return null;
		int y = IXTUtils.toYear(value.substring(0, 4));
		int m = Integer.parseInt(value.substring(5, 7));

		// 1) 4 digit year format, ‘western style’
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 2010 November
		// 2) 2 digit year.
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 10 November
		if (y < 1000 && y >= 100)
			return String.format("%04d %s", y, IXTUtils.toMonthName(m, "en"));
		else {
			// Only years 2000 to 2099 lose their century, so a year of 2010 prints as "10", while
			// 1999 and 2100 keep all their digits and a year below 100, such as 5, prints as "05".
			y = y >= 2100 ? y : (y < 2000 ? y : y - 2000);
			return String.format("%02d %s", y, IXTUtils.toMonthName(m, "en"));
		}
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		String value = item.getStringValue();
		GDateValue result = forward(value);
		if (result != null)
			return result;
		// XPTY0004
		throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
	}

}
