/*
 * Converts text with a comma decimal mark into an xs:decimal. Space, no-break space, point and
 * several apostrophe forms count as group separators. evaluateItem parses argument 0 with forward
 * and raises XPTY0004 when the pattern rejects it. backward renders a non-negative number back
 * into comma-decimal text.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT5_numcommadecimalapos extends IXTForwardBackwardNumeric {
    
	/**
	 * The integer part may mix digits, points, apostrophe variants, spaces and no-break spaces in
	 * any order. At most one comma is allowed, and it must be followed by digits or spaces.
	 */
	private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*[\\.\'`\u00b4\u2019\u2032 \\xA00-9]*(,[ \\xA00-9]+)?[\\s\u00A0]*$");

    @Override
    public DecimalValue forward(String inputValue) throws XPathException {
        Matcher matcher = pattern.matcher(inputValue);
        if (!matcher.matches()){
            return null;
        }
        // Separators are removed before the comma becomes a point, so "1'234.567,5" gives
        // "1234567.5".
        inputValue = inputValue
          .replace("'", "")
          .replace("`", "")
          .replace("\u00b4", "")
          .replace("\u2019", "")
          .replace("\u2032", "")
          .replace(".", "")
          .replace(",", ".")
          .replace(" ", "")
          .replace("\u00A0", "");
        // The second argument is passed as true; the string has already been reduced to digits and
        // at most one point.
        return (DecimalValue) DecimalValue.makeDecimalValue(inputValue, true).asAtomic();
    }

    @Override
    public String backward(Item inputItem, int scale, String pattern) throws XPathException {
        
        try {
            // Whole numbers are returned unchanged, for example "42" gives "42". Negative values
            // give null.
            int value = Integer.parseInt(inputItem.getStringValue());
            if (value < 0) {
                return null;
            }
            else {
                return Integer.toString(value);
            }
            
        } catch (NumberFormatException e) {
            
            // Non-integers such as "1234.50" are printed in plain notation with the point turned
            // into a comma, giving "1234,50". A value that is not at least zero gives null.
            double value = Double.parseDouble(inputItem.getStringValue());
            if (!(value >= 0)){
                return null;
            }
            else {
                return new BigDecimal(inputItem.getStringValue()).toPlainString().replace('.', ',');
            }
        }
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
