/*
 * Parses a non-negative decimal written with Indian digit grouping, or plain digits, with an
 * optional dot fraction, into an xs:decimal. backward gives back the lexical form of any
 * non-negative value unchanged. evaluateItem raises XPTY0004 when forward fails.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT3_numdotdecimalin extends IXTForwardBackwardNumeric {

	/**
	 * The first branch takes an optional one- or two-digit lead group, two-digit groups, then a
	 * final three-digit group, each group ended by a comma, space or no-break space; the second
	 * branch takes plain digits. Groups 4 and 6 hold the fraction.
	 */
	static private Pattern pattern = Pattern.compile("^(([0-9]{1,2}[, \\xA0])?([0-9]{2}[, \\xA0])*[0-9]{3})([.][0-9]+)?$|^([0-9]+)([.][0-9]+)?$");

	@Override
	public DecimalValue forward(String ln) throws XPathException {
		Matcher m = pattern.matcher(ln);
		if (m.matches()) {
			StringBuilder sb = new StringBuilder();
			String sg = m.group(1);
			if (sg != null) {
				sb.append(sg.replace(",", "").replace(" ", "").replace("\u00A0", ""));
				// The scan runs down from group 6; in the first branch the first group found that
				// starts with a dot is group 4. "12,34,567.89" gives "1234567" then ".89".
				for (int i = m.groupCount(); i > 1; --i) {
					sg = m.group(i);
					if (sg != null && sg.startsWith(".")) {
						sb.append(sg);
						break;
					}
				}
			} else {
				sg = m.group(0);
				sb.append(sg.replace(",", "").replace(" ", "").replace("\u00A0", ""));
			}
			return (DecimalValue)DecimalValue.makeDecimalValue(sb.toString(), true).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item a, int i, String ln) throws XPathException {
		// Negative values give null; a value that does not parse as a double throws
		// NumberFormatException.
		if (Double.parseDouble(a.getStringValue()) >= 0) {
			return a.getStringValue();
		}
		return null;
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
