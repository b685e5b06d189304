/*
 * Reads numbers that use a dot as the decimal mark and a comma, space or no-break space for
 * grouping into xs:decimal, and formats non-negative values back with comma grouping; evaluateItem
 * applies forward and raises XPTY0004 when it returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

/**
 * <pre>
24.58
18,125.67
1,499
1,353,335.897
 * </pre>
 * 
 */
public class IXT2_numdotdecimal extends IXTForwardBackwardNumeric {

	private static Pattern pattern = Pattern.compile("^\\s*[0-9]{1,3}([, \\xA0]?[0-9]{3})*(\\.[0-9]+)?\\s*$");

	@Override
	public DecimalValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches()) {
			// The dot stays as the decimal mark, so "1,353,335.897" becomes "1353335.897".
			String c = v.replace(",", "").replace(" ", "").replace("\u00A0", "");
			return (DecimalValue) DecimalValue.makeDecimalValue(c, true).asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item item, int sign, String decimals) throws XPathException {
		BigDecimal bd = new BigDecimal(item.getStringValue());
		if (bd.signum() < 0)
			return null;
		// Canadian English symbols give ',' grouping and '.' decimal, so 18125.67 prints as
		// "18,125.67"; trailing fraction zeros are dropped and digits beyond the '#' positions are
		// rounded.
		return new DecimalFormat("#,##0.##########################;#,##0.##########################",
				DecimalFormatSymbols.getInstance(Locale.CANADA)).format(bd);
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
