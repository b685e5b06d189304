/*
 * Maps a lone dash or "0" to the decimal 0 and writes a zero value back as "-"; evaluateItem
 * applies forward to the first argument and raises XPTY0004 on any other text.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 *<pre>
ixt2:zerodash
A dash (or "0") is read as the number 0; the number 0 is written back as "-".
</pre>
 */
public class IXT2_zerodash extends IXTForwardBackwardNumeric {

	/**
	 * Besides ASCII '-' and '0', the set lists several Unicode dash characters; whitespace may
	 * surround it, but only one character may sit between.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*([-]|0|-|\u2010|\u2011|\u2012|\u2013|\u058A|\u05BE|\u2014|\u2015|\uFE58|\uFE63|\uFF0D)\\s*$");

	@Override
	public DecimalValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches()) {
			return (DecimalValue) DecimalValue.makeDecimalValue("0", true).asAtomic();
		} else
			return null;
	}

	@Override
	public String backward(Item item, int sign, String decimals) throws XPathException {
		double d = Double.parseDouble(item.getStringValue());
		// Any numeric form of zero, such as "0.00" or "-0", gives "-"; other numbers give null,
		// and non-numeric text throws NumberFormatException.
		return d == 0 ? "-" : null;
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
