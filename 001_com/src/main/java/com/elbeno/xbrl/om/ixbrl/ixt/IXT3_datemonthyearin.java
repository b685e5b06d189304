/*
 * Converts Indian month-and-year text, with a month word and a four-digit year in ASCII or
 * Devanagari digits, into an xs:gYearMonth, and formats such a value back. evaluateItem runs
 * forward on its first argument and raises XPTY0004 when forward gives null.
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

public class IXT3_datemonthyearin extends IXTForwardBackwardDate {

	/**
	 * The month may not hold ASCII or Devanagari digits, and exactly one whitespace character must
	 * separate it from the year.
	 */
	static private Pattern pattern = Pattern.compile("^\\s*([^\\s0-9\\u0966-\\u096F]+)\\s([0-9\\u0966-\\u096F]{4})\\s*$");

	@Override
	public GDateValue forward(String sn) throws XPathException {
		Matcher m = pattern.matcher(sn);
		if (m.matches() && m.groupCount() == 2) {
			int yr = IXTUtils.toYear(m.group(2));
			int mo = IXTUtils.toMonthEx(m.group(1));
			// A negative result from toMonthEx means the word was not recognised, so the group is
			// tried as a plain integer before giving up.
			if (mo < 0) {
				try {
					mo = Integer.parseInt(m.group(1));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			final ConversionRules rules = new ConversionRules();
			// asAtomic turns a failed conversion, such as month 13, into an exception instead of
			// returning it.
			return (GDateValue)GYearMonthValue.makeGYearMonthValue(
					String.format("%04d-%02d", yr, mo), rules).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item a) throws XPathException {
		String sv = a.getStringValue();
		int sl = sv.length();
		if (sl == 10 || sl == 7) {
			int yr = IXTUtils.toYear(sv.substring(0, 4));
			int mo = Integer.parseInt(sv.substring(5, 7));
			// The year always keeps four digits, as forward's pattern needs.
			return String.format("%s %04d", IXTUtils.toMonthName(mo, "in"), yr);
		}
		return null;
	}
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		String sv = argument[0].evaluateItem(context).getStringValue();
		final GDateValue gd = forward(sv);
		if (gd != null) {
			return gd;
		} else {
			throw new XPathException("Invalid input value '"+sv+"' for transformation funcion "+getDisplayName(), "XPTY0004", context);
		}
	}

}
