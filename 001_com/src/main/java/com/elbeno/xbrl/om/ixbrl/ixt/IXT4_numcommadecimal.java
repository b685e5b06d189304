/*
 * Converts numbers that use dots for grouping and a comma as the decimal mark, such as
 * "1.234.567,89", into xs:decimal, and formats non-negative numbers back with a comma decimal
 * mark. forward checks the text against the pattern, rewrites it in dot-decimal form and returns
 * null when the pattern fails. evaluateItem turns that null into an XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;

/**
 * The Class IXT4_numcommadecimal.
 */
public class IXT4_numcommadecimal extends IXTForwardBackwardNumeric {
    
    /**
     * Before the comma, digits, dots, spaces and no-break spaces are allowed. After the optional
     * comma only digits and spaces are allowed, so a second comma fails.
     */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*[\\. \\xA00-9]*(,[ \\xA00-9]+)?[\\s\u00A0]*$"); 
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public DecimalValue forward(String numberFormat) throws XPathException {
        Matcher m = pattern.matcher(numberFormat);
        if(m.matches()){
            // Dots are removed before the comma becomes a dot, otherwise the new decimal point
            // would be erased too. "1.234.567,89" becomes "1234567.89".
            String number = numberFormat.replace(".", "").replace(",", ".").replace(" ", "").replace("\u00A0", "");
            AtomicValue x = DecimalValue.makeDecimalValue(number, true).asAtomic();
            return (DecimalValue) x;
        }else{
            return null;
        }
    }
    
    @Override
    public String backward(Item anyItem, int scale, String currency) throws XPathException {
        try{
            int i = Integer.parseInt(anyItem.getStringValue());
            if(i < 0){
                return null;
            }else{
                return Integer.toString(i);
            }
        }catch(NumberFormatException nfe){
            // Non-integers and values beyond int range take this path, e.g. "1234.5" gives
            // "1234,5". No grouping dots are added. Text that is not a double throws
            // NumberFormatException from here.
            double d = Double.parseDouble(anyItem.getStringValue());
            if(d >= 0){
                return BigDecimal.valueOf(d).toPlainString().replace('.', ',');
            }else{
                return null;
            }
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
