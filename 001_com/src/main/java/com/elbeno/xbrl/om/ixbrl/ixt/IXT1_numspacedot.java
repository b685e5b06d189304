/*
 * Converts numbers written with space-separated thousands and a dot decimal point, such as "1
 * 234.5", into an xs:decimal, and converts them back. evaluateItem passes the first argument's
 * string value to forward and raises XPTY0004 when forward returns null. backward formats an
 * item's string value with a space as the grouping separator.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT1_numspacedot extends IXTForwardBackwardNumeric {

	private static int maxNumberOfDecimals = 6785;

	/**
	 * The whole string must match: an optional minus, one to three leading digits, any number of
	 * whitespace-plus-three-digit groups, then an optional dot and fraction, so "12 345.67"
	 * matches but "12345 67" does not.
	 */
	private static Pattern pattern = Pattern
			.compile("^(-?\\d{1,3}(?:\\s\\d{3})*(?:\\.\\d+)?)$");

	@Override
	public DecimalValue forward(String value) throws XPathException {

		Matcher matcher = pattern.matcher(value.trim());

		if (matcher.matches()) {
			if (matcher.groupCount() == 1) {

				// Spaces are stripped before parsing, so "1 234 567.89" becomes the decimal
				// 1234567.89.
				return (DecimalValue) DecimalValue.makeDecimalValue(
						value.replace(" ", ""), true).asAtomic();

			}
		}

		return null;
	}

	@Override
	public String backward(Item object, int decimals, String negativesign)
			throws XPathException {

		// The US format gives a dot decimal point and grouping by three digits; only the grouping
		// character is then changed to a space.
		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

		symbols.setGroupingSeparator(' ');

		format.setDecimalFormatSymbols(symbols);
		format.setMaximumFractionDigits(IXT1_numspacedot.maxNumberOfDecimals);

		// Whole numbers take the int branch and get ".0" appended, so "1234567" yields "1 234
		// 567.0". Anything Integer.parseInt rejects, such as "1234.5" or a value beyond int range,
		// is formatted as a double, so "1234.5" gives "1 234.5". A string that neither parser
		// accepts lets the NumberFormatException escape.
		try {

			return format.format(Integer.parseInt(object.getStringValue()))
					.concat(".0");

		} catch (NumberFormatException e) {

			return format.format(Double.parseDouble(object.getStringValue()));

		}

	}

	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {

		String inputvalue = argument[0].evaluateItem(c).getStringValue();

		DecimalValue outputvalue = forward(inputvalue);

		if (outputvalue != null) {

			return outputvalue;

		}

		throw new XPathException(
				"Invalid input value '" + inputvalue
						+ "' for transformation funcion " + this.getDisplayName(),
				"XPTY0004", c);

	}

}
