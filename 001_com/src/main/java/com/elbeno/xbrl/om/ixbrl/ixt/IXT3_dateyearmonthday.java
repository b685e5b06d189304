/*
 * Parses year/month/day text with any non-digit separators into an untimezoned xs:date, and
 * formats a date back as year/month/day with slashes. The input goes through
 * IXTUtils.normalizeJpNumbers before matching. evaluateItem raises XPTY0004 when forward gives
 * null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT3_dateyearmonthday extends IXTForwardBackwardDate {

	/**
	 * The year takes four digits or one or two digits, while month and day take one or two;
	 * no-break spaces are trimmed as well.
	 */
	static private Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]+([0-9]{1,2})[^0-9]+([0-9]{1,2})[\\s\u00A0]*$");

	@Override
	public GDateValue forward(String sn) throws XPathException {
		final String sn0 = IXTUtils.normalizeJpNumbers(sn);
		Matcher m = pattern.matcher(sn0);
		if (m.matches() && m.groupCount() == 3) {
			int yr = IXTUtils.toYear(m.group(1));
			int dy = Integer.parseInt(m.group(3));
			int mo = Integer.parseInt(m.group(2));
			// An impossible date such as "2023/2/30" makes the DateValue constructor throw, so
			// forward does not return null for it.
			DateValue gd = new DateValue(String.format("%04d-%02d-%02d", yr, mo, dy));
			// Integer.MIN_VALUE is the Saxon marker for no timezone.
			gd.setTimezoneInMinutes(Integer.MIN_VALUE);
			return gd;
		}
		return null;
	}

	@Override
	public String backward(Item a) throws XPathException {
		String sv = a.getStringValue();
		if (sv.length() == 10) {
			int yr = IXTUtils.toYear(sv.substring(0, 4));
			int mo = Integer.parseInt(sv.substring(5, 7));
			int dy = Integer.parseInt(sv.substring(8, 10));
			if (yr < 1000 && yr >= 100) {
				return String.format("%04d/%d/%d", yr, mo, dy);
			}
			// "2023-05-07" becomes "23/5/7": month and day lose their leading zeros, and years
			// 2000 to 2099 are cut to two digits.
			return String.format("%02d/%d/%d", yr >= 2100 ? yr : yr < 2000 ? yr : yr - 2000, mo, dy);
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
