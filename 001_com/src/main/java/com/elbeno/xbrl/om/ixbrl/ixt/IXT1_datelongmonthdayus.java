/*
 * Parses US month-day text such as "April 16" into an xs:gMonthDay with no timezone, and renders
 * dates or month-days back into that form. evaluateItem calls forward on its first argument and
 * throws XPTY0004 when forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

public class IXT1_datelongmonthdayus extends IXTForwardBackwardDate {

	/**
	 * The month comes first as a full English name with a capital first letter, followed by a day
	 * of exactly two digits.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*(January|February|March|April|May|June|July|August|September|October|November|December)\\s+([0-9]{2})\\s*$"); // April 16

	public IXT1_datelongmonthdayus() 
	{}

	@Override
	public GDateValue forward(String value)
			throws XPathException {

		Matcher matcher = pattern.matcher(value);
		if (matcher.matches() && matcher.groupCount() == 2) {
			byte d = (byte)Integer.parseInt(matcher.group(2));
			byte m = (byte)IXTUtils.toMonth(matcher.group(1));
			// Validating against leap year 2000 keeps 29 February, while 30 February or day 00
			// makes forward return null.
			if (!GDateValue.isValidDate(2000, m, d)) {
				return null;
			}
			return new GMonthDayValue(m, d, Integer.MIN_VALUE);
		}
		return null;
	}

	@Override
	public String backward(Item input)
			throws XPathException {

		String value = input.getStringValue();
		// Length 10 means "YYYY-MM-DD", 7 means "--MM-DD" and 5 means "MM-DD". Each branch slices
		// the month and day at its own offsets.
		if (value.length() == 10) {
			int m = Integer.parseInt(value.substring(5, 7));
			int d = Integer.parseInt(value.substring(8, 10));
			// "2015-04-16" becomes "April 16", and day 5 is written as "05".
			return String.format("%s %02d", IXTUtils.toMonthName(m, "en"), d);
		} else if (value.length() == 7) {
			int m = Integer.parseInt(value.substring(2, 4));
			int d = Integer.parseInt(value.substring(5, 7));
			return String.format("%s %02d", IXTUtils.toMonthName(m, "en"), d);
		} else if (value.length() == 5) {
			int m = Integer.parseInt(value.substring(0, 2));
			int d = Integer.parseInt(value.substring(3, 5));
			return String.format("%s %02d", IXTUtils.toMonthName(m, "en"), d);
		}
		// Any other length, including an empty string, returns null.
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
