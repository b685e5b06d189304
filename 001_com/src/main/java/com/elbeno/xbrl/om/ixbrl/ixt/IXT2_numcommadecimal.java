/*
 * Reads numbers that use a comma as the decimal mark into xs:decimal, and writes non-negative
 * values back the same way; evaluateItem wraps forward and raises XPTY0004 when it does not match.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * <pre>
1
24,58
1,499
1.499
18 125,67
18.125,67
</pre>
 * 
 */
public class IXT2_numcommadecimal extends IXTForwardBackwardNumeric {

	/**
	 * Groups of three digits may be joined by '.', a space, a no-break space or nothing, so "1499"
	 * and "18 125,67" both match; only a comma may start the fraction.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*[0-9]{1,3}([. \\xA0]?[0-9]{3})*(,[0-9]+)?\\s*$");

	@Override
	public DecimalValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches()) {
			// Dots must be removed before commas become dots; "18.125,67" ends up as "18125.67".
			String c = v.replace(".", "").replace(",", ".").replace(" ", "").replace("\u00A0", "");
			return (DecimalValue) DecimalValue.makeDecimalValue(c, true).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item item, int sign, String decimals) throws XPathException {
		try {
			int i = Integer.parseInt(item.getStringValue());
			if (i < 0)
				return null;
			return Integer.toString(i);
		} catch (NumberFormatException e) {// cannot handle number as integer
			// Non-integers and ints out of range arrive here; "24.58" comes out as "24,58" with no
			// grouping added, negatives give null and non-numeric text throws.
			double d = Double.parseDouble(item.getStringValue());
			if (d >= 0)
				return new BigDecimal(item.getStringValue()).toPlainString().replace('.', ',');
			return null;
		}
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
