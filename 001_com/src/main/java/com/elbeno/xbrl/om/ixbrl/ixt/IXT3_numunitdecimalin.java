/*
 * Parses a whole amount and a one- or two-digit minor unit, separated and followed by unit words,
 * such as "1,23,456 Rupees 7 Paise", into an xs:decimal. backward writes a non-negative decimal
 * back as rupees and paise. evaluateItem raises XPTY0004 when forward fails.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT3_numunitdecimalin extends IXTForwardBackwardNumeric {

	/**
	 * Groups 1 to 6 cover a grouped amount, unit text, fraction and trailing text; groups 7 to 10
	 * cover the same with plain digits.
	 */
	static private Pattern pattern = Pattern.compile("^(([0-9]{1,2}[, \\xA0])?([0-9]{2}[, \\xA0])*[0-9]{3})([^0-9]+)([0-9]{1,2})([^0-9]*)$|^([0-9]+)([^0-9]+)([0-9]{1,2})([^0-9]*)$");

	@Override
	public DecimalValue forward(String ln) throws XPathException {
		Matcher m = pattern.matcher(ln);
		if (m.matches()) {
			// Only the groups of the branch that matched are non-null, so the list holds that
			// branch in order, with the whole amount first.
			LinkedList<String> g = new LinkedList<String>();
			for (int i = 1; i < m.groupCount() + 1; ++i) {
				String s = m.group(i);
				if (s != null) {
					g.add(s);
				}
			}
			StringBuilder sb = new StringBuilder();
			String si;
			if (! g.isEmpty()) {
				sb.append(g.getFirst().replace(",", "").replace(" ", "").replace("\u00A0", ""));
				// the last numeric group holds the fractional unit
				while ((si = g.pollLast()) != null) {
					if (IXTUtils.isNum(si)) {
						sb.append('.');
						// A single digit is a count of hundredths, so "7" becomes ".07" and the
						// example gives 123456.07.
						if (si.length() == 1) {
							sb.append('0');
						}
						sb.append(si);
						break;
					}
				}
			} else {
				sb.append(m.group(0).replace(",", "").replace(" ", "").replace("\u00A0", ""));
			}
			return (DecimalValue)DecimalValue.makeDecimalValue(sb.toString(), true).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item a, int i, String ln) throws XPathException {
		try {
			if (Double.parseDouble(a.getStringValue()) < 0) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		String sv = a.getStringValue();
		int d = sv.indexOf('.');
		if (d < 0) {
			return sv + " Rupees 00 Paise";
		}
		String r = sv.substring(0, d);
		String p = sv.substring(d + 1);
		// The fraction is padded or cut to two digits without rounding: "12.5" gives "12 Rupees 50
		// Paise" and "12.345" gives "12 Rupees 34 Paise".
		while (p.length() < 2) {
			p = p + "0";
		}
		if (p.length() > 2) {
			p = p.substring(0, 2);
		}
		return r + " Rupees " + p + " Paise";
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		String sv = argument[0].evaluateItem(context).getStringValue();
		final DecimalValue dv = forward(sv);
		if (dv != null) {
			return dv;
		} else {
			throw new XPathException("Invalid input value '"+sv+"' for transformation funcion "+getDisplayName(), "XPTY0004", context);
		}
	}

}
