/*
 * Parses text where a unit word separates whole units from a one- or two-digit subunit count and
 * returns it as a two-place xs:decimal. IXTUtils.normalizeJpNumbers is applied first, so the
 * pattern sees the normalised form. evaluateItem turns a failed parse into XPTY0004. backward
 * writes a non-negative number with 'x' in place of the decimal point.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;

public class IXT5_numunitdecimalapos extends IXTForwardBackwardNumeric {
    
	/**
	 * Group 1 is the whole-unit part: a lone 0, or a leading run of 1 to 3 digits followed by
	 * digits that may each be preceded by one separator. The next character must not be a digit or
	 * separator. Then come non-digits without commas, and the final group holds 1 or 2 subunit
	 * digits followed only by non-digits.
	 */
	private static Pattern pattern = Pattern.compile("^([0]|([0-9]{1,3}([.,'`\u00b4\uff07\u2019\u2032\uff0c\uff0e]?[0-9])*))[^0-9,.\'`\u00b4\uff07\u2019\u2032\uff0c][^0-9,\uff0c]*([0-9]{1,2})[^0-9]*$");

    @Override
    public DecimalValue forward(String inputValue) throws XPathException {
        
        inputValue = IXTUtils.normalizeJpNumbers(inputValue);
        Matcher matcher = pattern.matcher(inputValue);
        if (!matcher.matches() || matcher.groupCount() <= 1){
            return null;
        }
        // Every separator is stripped from the whole part, so "1,234" becomes "1234".
        String beforeDot = matcher.group(1)
          .replace("'", "")
          .replace("`", "")
          .replace("\u00b4", "")
          .replace("\uff07", "")
          .replace("\u2019", "")
          .replace("\u2032", "")
          .replace(".", "")
          .replace(",", "")
          .replace("\uff0c", "")
          .replace("\uff0e", "");
        // The last group holds the subunit digits.
        String afterDot = matcher.group(matcher.groupCount());
        
        Integer value = Integer.parseInt(afterDot);
        // A single digit is zero-padded, so "5" means 5 hundredths. For example, "1,234 dollars 5
        // cents" gives 1234.05.
        afterDot = String.format("%02d", value);
        
        DecimalValue result = (DecimalValue) DecimalValue.makeDecimalValue(beforeDot + '.' + afterDot, true).asAtomic();
        return result;
      
    }

    @Override
    public String backward(Item inputItem, int scale, String pattern) throws XPathException {
        
        try {
            // Parsing only decides acceptance: unparseable input or a negative value gives null.
            // The output is built from the original string below.
            double value = Double.parseDouble(inputItem.getStringValue());
            if (value < 0) {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
        
        // the decimal point becomes 'x', followed by at most two fraction digits
        String value = inputItem.getStringValue();
        int i = value.indexOf('.');
        if (i < 0) {
            return new String(value + "x00");
        }
        else {
            // Digits past the second fraction digit are cut, not rounded, and a short fraction is
            // padded with zeros: "12.345" gives "12x34", "12.5" gives "12x50", "12" gives "12x00".
            int end = i + 2 + 1;
            String result = value.replace('.', 'x').substring(0, end < value.length() ? end : value.length());
            while (result.length() < end) {
                result += "0";
            }
            return new String(result);
        }
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        String inputValue = argument[0].evaluateItem(context).getStringValue();
        DecimalValue result = forward(inputValue);
        if (result != null) {
            return result;
        } else {
            throw new XPathException("Invalid input value '" + inputValue + "' for transformation funcion " + this.getDisplayName(), "XPTY0004", context);
        }
    }
}
