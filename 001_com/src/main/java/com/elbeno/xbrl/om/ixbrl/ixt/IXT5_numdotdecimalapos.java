/*
 * Converts text with a point decimal mark into an xs:decimal. Comma, space, no-break space and
 * several apostrophe forms count as group separators. evaluateItem applies forward and raises
 * XPTY0004 on a mismatch. backward formats a non-negative decimal with comma grouping.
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

public class IXT5_numdotdecimalapos extends IXTForwardBackwardNumeric {
    
	/**
	 * Mirrors the comma-decimal pattern with the roles swapped. Commas and apostrophe variants may
	 * appear in the integer part, and at most one point may start a fraction of digits or spaces.
	 */
	private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*[\\,\'`\u00b4\u2019\u2032 \\xA00-9]*(\\.[ \\xA00-9]+)?[\\s\u00A0]*$");

    @Override
    public DecimalValue forward(String inputValue) throws XPathException {
        Matcher matcher = pattern.matcher(inputValue);
        if (!matcher.matches()){
            return null;
        }
        // The point is kept as the decimal mark, so "1'234,567.5" becomes "1234567.5".
        inputValue = inputValue
          .replace("'", "")
          .replace("`", "")
          .replace("\u00b4", "")
          .replace("\u2019", "")
          .replace("\u2032", "")
          .replace(",", "")
          .replace(" ", "")
          .replace("\u00A0", "");
        return (DecimalValue) DecimalValue.makeDecimalValue(inputValue, true).asAtomic();
    }

    @Override
    public String backward(Item inputItem, int scale, String pattern) throws XPathException {
        // BigDecimal keeps the exact digits of the string. A negative sign returns null before
        // formatting.
        BigDecimal value = new BigDecimal(inputItem.getStringValue());
        if (value.signum() < 0) {
            return null;
        }

        // With Canadian symbols this gives comma grouping and a point decimal mark, and drops
        // trailing fractional zeros: 1234567.50 formats as "1,234,567.5".
        DecimalFormat formatter = new DecimalFormat(
          "#,##0.##########################;"+
            "#,##0.##########################", DecimalFormatSymbols.getInstance( Locale.CANADA ));
        return formatter.format(value);
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        // Only the string value of the first argument is used.
        String inputValue = argument[0].evaluateItem(context).getStringValue();
        DecimalValue result = forward(inputValue);
        if (result != null) {
            return result;
        } else {
            throw new XPathException("Invalid input value '" + inputValue + "' for transformation funcion " + this.getDisplayName(), "XPTY0004", context);
        }
    }
}
