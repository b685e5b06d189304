/*
 * Parses a numeric day followed by an English month name into an xs:gMonthDay, and formats such a
 * value back as the day and the English month name. forward and backward rely on IXTUtils to turn
 * names into month numbers and back. evaluateItem raises XPTY0004 when forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

public class IXT2_datedaymonthen extends IXTForwardBackwardDate {

	/**
	 * Only the listed spellings are accepted: full or three-letter names, in title case or all
	 * capitals. So "5 March" and "05-MAR" match, but "5 march" does not, since the pattern has no
	 * case-insensitive flag.
	 */
	private static Pattern pattern = Pattern
			.compile("^\\s*([0-9]{1,2})[^0-9]+(January|February|March|April|May|June|July|August|September|"
					+ "October|November|December|Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|"
					+ "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|JANUARY|FEBRUARY|MARCH|APRIL|"
					+ "MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)\\s*$");

	@Override
	public GDateValue forward(String value) throws XPathException {

		GDateValue result = null;

		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {

			if (matcher.groupCount() == 2) {

				int day = Integer.parseInt(matcher.group(1));
				// IXTUtils.toMonth converts the matched name into the month number used below.
				int month = IXTUtils.toMonth(matcher.group(2));

				// If toMonth gives 3 for "March", then "5 March" becomes "--03-05".
				result = (GMonthDayValue) GMonthDayValue.makeGMonthDayValue(
						String.format("--%02d-%02d", month, day)).asAtomic();

				// Integer.MIN_VALUE is Saxon's no-timezone marker, so the result carries no
				// timezone.
				result.setTimezoneInMinutes(Integer.MIN_VALUE);

			}

		}

		return result;

	}

	@Override
	public String backward(Item object) throws XPathException {

		String value = object.getStringValue();
		String result = null;

		// Uses the same length-based dispatch as the numeric form: 10 for "yyyy-mm-dd", 7 for
		// "--mm-dd", 5 for "mm-dd", otherwise null. The month number goes through
		// IXTUtils.toMonthName with "en", so "--03-05" gives "05 " followed by that name.
		if (value.length() == 10) {

			int month = Integer.parseInt(value.substring(5, 7));
			int day = Integer.parseInt(value.substring(8, 10));

			result = String.format("%02d %s", day, IXTUtils.toMonthName(month, "en"));

		} else if (value.length() == 7) {

			int month = Integer.parseInt(value.substring(2, 4));
			int day = Integer.parseInt(value.substring(5, 7));

			result = String.format("%02d %s", day, IXTUtils.toMonthName(month, "en"));

		} else if (value.length() == 5) {

			int month = Integer.parseInt(value.substring(0, 2));
			int day = Integer.parseInt(value.substring(3, 5));

			result = String.format("%02d %s", day, IXTUtils.toMonthName(month, "en"));

		}

		return result;

	}

	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {

		String inputvalue = argument[0].evaluateItem(c).getStringValue();

		GDateValue outputvalue = forward(inputvalue);

		if (outputvalue != null) {

			return outputvalue;

		}

		throw new XPathException(
				"Invalid input value '" + inputvalue
						+ "' for transformation funcion " + this.getDisplayName(),
				"XPTY0004", c);

	}

}
