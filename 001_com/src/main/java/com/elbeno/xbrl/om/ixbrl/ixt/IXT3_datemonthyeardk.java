/*
 * Converts Danish month-and-year text such as "maj 2023" into an xs:gYearMonth, and turns a
 * year-month value back into that text. evaluateItem passes its first argument to forward and
 * raises XPTY0004 when forward returns null.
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

public class IXT3_datemonthyeardk extends IXTForwardBackwardDate {

	/**
	 * Group 1 is the three-letter month stem, group 2 any further letters, group 3 any dots, and
	 * group 4 a year of four digits or of one or two digits; a three-digit year does not match.
	 */
	static private Pattern pattern = Pattern.compile("^\\s*(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)([A-Za-z]*)([.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})\\s*$", Pattern.CASE_INSENSITIVE);

	@Override
	public GDateValue forward(String sv) throws XPathException {
		Matcher m = pattern.matcher(sv);
		if (m.matches() && m.groupCount() == 4) {
			int yr = IXTUtils.toYear(m.group(4));
			int mo = IXTUtils.toMonth(m.group(1));
			// Only a positive month from IXTUtils.toMonth goes on; any other value ends in null.
			if (mo > 0) {
				final boolean lse = m.group(2).isEmpty();
				final boolean dse = m.group(3).isEmpty();
				// a month name may be written out or abbreviated with dots, but not both
				if ((lse && dse) || (lse && ! dse) || (! lse && dse)) {
					final ConversionRules rules = new ConversionRules();
					return (GDateValue)GYearMonthValue.makeGYearMonthValue(
							String.format("%04d-%02d", yr, mo), rules).asAtomic();
				}
			}
		}
		return null;
	}

	@Override
	public String backward(Item a) throws XPathException {
		String sv = a.getStringValue();
		int sl = sv.length();
		// Accepts "YYYY-MM" or "YYYY-MM-DD", so the month is always at offsets 5 to 7.
		if (sl == 10 || sl == 7) {
			int yr = IXTUtils.toYear(sv.substring(0, 4));
			int mo = Integer.parseInt(sv.substring(5, 7));
			if (yr < 1000 && yr >= 100) {
				return String.format("%s %04d", IXTUtils.toMonthName(mo, "dk"), yr);
			}
			// Years 2000 to 2099 drop to two digits, so "2023-05" ends in " 23"; other years print
			// as they are, padded to at least two digits.
			return String.format("%s %02d", IXTUtils.toMonthName(mo, "dk"), yr >= 2100 ? yr : yr < 2000 ? yr : yr - 2000);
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
