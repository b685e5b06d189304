/*
 * Parses a numeric day, month and year, separated by runs of non-digits, into an xs:date without
 * timezone, and formats a date back as day/month/year text. evaluateItem raises XPTY0004 when
 * forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT2_datedaymonthyear extends IXTForwardBackwardDate {

	/**
	 * The year is either four digits or one to two digits, so a three-digit year makes the match
	 * fail.
	 */
	private static Pattern pattern = Pattern
			.compile("^\\s*([0-9]{1,2})[^0-9]+([0-9]{1,2})[^0-9]+([0-9]{4}|[0-9]{1,2})\\s*$");

	@Override
	public GDateValue forward(String value) throws XPathException {

		GDateValue result = null;

		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {

			if (matcher.groupCount() == 3) {

				// The year text, whether four digits or short, passes through IXTUtils.toYear
				// before the date is built.
				int year = IXTUtils.toYear(matcher.group(3));
				int month = Integer.parseInt(matcher.group(2));
				int day = Integer.parseInt(matcher.group(1));

				// If toYear keeps 2012, then "5.3.2012" becomes the date "2012-03-05".
				result = new DateValue(String.format("%04d-%02d-%02d", year,
						month, day));

				result.setTimezoneInMinutes(Integer.MIN_VALUE);

			}

		}

		return result;

	}

	@Override
	public String backward(Item object) throws XPathException {

		String value = object.getStringValue();
		String result = null;

		// Only the 10-character "yyyy-mm-dd" form is handled; any other length returns null.
		if (value.length() == 10) {

			int year = IXTUtils.toYear(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(5, 7));
			int day = Integer.parseInt(value.substring(8, 10));

			// Years 100 to 999 print as four digits, years 2000 to 2099 shrink to two digits by
			// subtracting 2000, and any other year prints as its plain number. If toYear keeps a
			// four-digit year unchanged, "2012-03-05" gives "05/03/12" and "1999-03-05" gives
			// "05/03/1999".
			if (year < 1000 && year >= 100) {

				result = String.format("%02d/%02d/%04d", day, month, year);

			} else {

				result = String.format("%02d/%02d/%02d", day, month,
						year >= 2100 ? year : year < 2000 ? year : year - 2000);

			}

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
