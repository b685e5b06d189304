/*
 * Converts numbers that use commas, spaces or no-break spaces for grouping and a dot as the
 * decimal mark into xs:decimal, and formats non-negative decimals back in that style. forward
 * returns null when the pattern fails, which evaluateItem reports as XPTY0004. backward returns
 * null for negative values.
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
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;

/**
 * The Class IXT4_numdotdecimal.
 */
public class IXT4_numdotdecimal extends IXTForwardBackwardNumeric {
    
    /**
     * Only one dot is allowed, and only digits and spaces may follow it.
     */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*[\\, \\xA00-9]*(\\.[ \\xA00-9]+)?[\\s\u00A0]*$"); 
    
    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(java.lang.String)
     */
    @Override
    public DecimalValue forward(String numberFormat) throws XPathException {
        Matcher m = pattern.matcher(numberFormat);
        if(m.matches()){
            // The dot is kept as is, so "1,234.5" becomes "1234.5" for makeDecimalValue.
            String number = numberFormat.replace(",", "").replace(" ", "").replace("\u00A0", "");
            AtomicValue x = DecimalValue.makeDecimalValue(number, true).asAtomic();
            return (DecimalValue) x;
        }else{
            return null;
        }
    }
    
    @Override
    public String backward(Item anyItem, int scale, String currency) throws XPathException {
        BigDecimal bd = new BigDecimal(anyItem.getStringValue());
        if(bd.signum() < 0){
            return null;
        }else{
            // The Canadian English symbols give ',' for grouping and '.' as the decimal mark. The
            // optional '#' fraction digits drop trailing zeros, so 1234567.50 formats as
            // "1,234,567.5" and 1200.00 as "1,200".
            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.CANADA);
            DecimalFormat df = new DecimalFormat("#,##0.##########################;#,##0.##########################", otherSymbols);
            return df.format(bd);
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
