/*
 * Reads US long dates of the form "Month day, year", such as "April 04, 11", into a timezone-less
 * xs:date and writes dates back in that shape. evaluateItem calls forward on its first argument
 * and throws XPTY0004 on null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT1_datelongus extends IXTForwardBackwardDate {

	/**
	 * The comma must follow the day directly, and at least one whitespace character must follow
	 * the comma. The month is any word, resolved by IXTUtils.toMonth.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*(\\w+)\\s+(\\d+),\\s+(\\d+)\\s*$"); // April 04, 11

	public IXT1_datelongus() 
	{}

	@Override
	public GDateValue forward(String value)
			throws XPathException {

			Matcher matcher = pattern.matcher(value);
			if (matcher.matches() && matcher.groupCount() == 3) {
				int y = IXTUtils.toYear(matcher.group(3));
				int m = IXTUtils.toMonth(matcher.group(1));
				int d = Integer.parseInt(matcher.group(2));
				// The groups arrive in month, day, year order but are reassembled as "YYYY-MM-DD",
				// and any date validation is left to the DateValue constructor.
				DateValue dateValue = new DateValue(String.format("%04d-%02d-%02d", y, m ,d));
				dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);
				return dateValue;
			}
			return null;
			}

	@Override
	public String backward(Item input)
			throws XPathException {

		String value = input.getStringValue();
		if (value.length() == 10) {
			int y = IXTUtils.toYear(value.substring(0, 4));
			int m = Integer.parseInt(value.substring(5, 7));
			int d = Integer.parseInt(value.substring(8, 10));
			// 2011-04-04 becomes "April 4, 11" because the day is not zero-padded. 1998-04-04
			// keeps its full year.
			return String.format("%s %d, %d", IXTUtils.toMonthName(m, "en"), d, y >= 2100 ? y : y < 2000 ? y : y - 2000);
		}
		return null;
	}
	
	public Item evaluateItem(XPathContext c) throws XPathException
	{
		String value = argument[0].evaluateItem(c).getStringValue();
		GDateValue result = forward(value);
		if (result != null) {
			return result;			
		} else {
			throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", c);
		}
	}

  
}
