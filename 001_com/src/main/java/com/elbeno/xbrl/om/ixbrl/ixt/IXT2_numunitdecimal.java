/*
 * Reads a number whose whole and fractional parts are split by unit text into xs:decimal, and
 * writes a non-negative value back as plain digits with at most two fraction places; evaluateItem
 * raises XPTY0004 when forward returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * <pre>
Number whose integer and fraction parts are separated by a unit, e.g.
1,234円56銭
 * </pre>
 * 
 */
public class IXT2_numunitdecimal extends IXTForwardBackwardNumeric {

	/**
	 * The whole part is "0", or has no leading zero and may group thousands with an ASCII or
	 * full-width comma or dot; the fraction is one or two digits after at least one unit
	 * character.
	 */
	private static Pattern pattern = Pattern.compile("^([0]|([1-9][0-9]{0,2}([.,，．]?[0-9]{3})*))[^0-9,.，．]+([0-9]{1,2})[^0-9,.，．]*$");

	@Override
	public DecimalValue forward(String v) throws XPathException {
		v = IXTUtils.normalizeJpNumbers(v);
		Matcher m = pattern.matcher(v);
		if (m.matches() && m.groupCount()>1) {
			String p1 = m.group(1).replace(".", "");
			p1 = p1.replace(",", "");
			p1 = p1.replace("，", "");
			p1 = p1.replace("．", "");
			// The last group holds the fraction and is padded to two places, so a normalized
			// "1,234円5銭" gives "1234.05" and "1,234円56銭" gives "1234.56".
			String p2 = String.format("%02d", Integer.parseInt(m.group(m.groupCount())));
			String c = p1 + '.' + p2;
			return (DecimalValue) DecimalValue.makeDecimalValue(c, true).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item item, int sign, String decimals) throws XPathException {
		try {
			double d = Double.parseDouble(item.getStringValue());
			if (d < 0)
				return null;
		} catch (Exception e) {
			return null;
		}

		String value = item.getStringValue();
		int ri = value.indexOf('.');
		if (ri < 0)
			return value;

		// keep at most two fraction digits, pad a single one with '0'
		ri = ri + 2 + 1;
		// "12.345" gives "12.34" by cutting rather than rounding, and "12.3" gives "12.30".
		if (ri <= value.length())
			return value.substring(0, ri);
		else
			return value + '0';
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		String value = item.getStringValue();
		DecimalValue result = forward(value);
		if (result != null)
			return result;
		// XPTY0004
		throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
	}

}
