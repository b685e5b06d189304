/*
 * Parses amounts written as whole units, unit text, then one or two fraction digits, such as
 * "1.234 dollars 5 cents", into an xs:decimal. It formats non-negative numbers back as the whole
 * part, 'x', then two fraction digits. Input passes through IXTUtils.normalizeJpNumbers before
 * matching. A failed match gives null, which evaluateItem reports as XPTY0004.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;

/**
 * The Class IXT4_numunitdecimal.
 */
public class IXT4_numunitdecimal extends IXTForwardBackwardNumeric {
    
    /**
     * Group 1 is "0" or digits with optional single separators (ASCII or full-width dot or comma)
     * between them. Group 4, the last group, is the one- or two-digit fraction that follows the
     * unit text.
     */
    private static Pattern pattern = Pattern
            .compile("^([0]|([0-9]{1,3}([.,，．]?[0-9])*))[^0-9,.，][^0-9,，]*([0-9]{1,2})[^0-9]*$"); 
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public DecimalValue forward(String numberFormatJp) throws XPathException {
        String numberFormat = IXTUtils.normalizeJpNumbers(numberFormatJp);
        Matcher m = pattern.matcher(numberFormat);
        // The pattern always has four groups, so the groupCount test holds whenever matches()
        // does.
        if(m.matches() && m.groupCount() > 1){
            // "1.234" loses its separators and becomes "1234", and fraction "5" pads to "05",
            // giving 1234.05.
            String number = m.group(1).replace(".", "").replace(",", "").replace("，", "").replace("．", "");
            String fraction = String.format("%02d", Integer.parseInt(m.group(m.groupCount())));
            AtomicValue x = DecimalValue.makeDecimalValue(number + '.' + fraction, true).asAtomic();
            return (DecimalValue) x;
        }else{
            return null;
        }
    }
    
    @Override
    public String backward(Item anyItem, int scale, String currency) throws XPathException {
        // Values that cannot be parsed, or that are negative, give null before any formatting.
        try{
            double d = Double.parseDouble(anyItem.getStringValue());
            if(d < 0){
                return null;
            }
        }catch(Exception nfe){
            return null;
        }
        String s = anyItem.getStringValue();
        int pos = s.indexOf('.');
        if(pos < 0){
            // A value without a point gets "x00" appended, so "12" becomes "12x00".
            return new String(s.concat("x00"));
        }else{
            // The point becomes 'x' and at most two fraction digits are kept: "12.345" gives
            // "12x34", "12.5" gives "12x50".
            int end = pos + 2 + 1;
            String r = s.replace('.', 'x').substring(0, end < s.length()?end:s.length());
            return new String(r.length() == pos + 2 ? r + "0" : r);
        }
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        String s = argument[0].evaluateItem(context).getStringValue();
        DecimalValue r = forward(s);
        if (r != null) {
            return r;
        }
        throw new XPathException("Invalid input value '" + s + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
    }
    
}
