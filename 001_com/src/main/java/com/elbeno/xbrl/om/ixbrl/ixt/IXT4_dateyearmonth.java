/*
 * Parses year-then-month text such as "2012 / 3" into an xs:gYearMonth, and formats a date or
 * year-month value back as "yy M". When the numeric pattern does not match, forward passes the
 * same string to a new IXT2_dateyearmonthcjk and returns its result as is, even when that result
 * is null. evaluateItem raises XPTY0004 on null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * The Class IXT4_dateyearmonth.
 */
public class IXT4_dateyearmonth extends IXTForwardBackwardDate {
    
    /**
     * The year is four digits or one to two digits and the month is one or two digits, with any
     * non-digit run between them.
     */
    private static Pattern pattern = Pattern
            .compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]+([0-9]{1,2})[\\s\u00A0]*$"); 
    
    /**
     * Forward.
     *
     * @param date the date
     * @return the g date value
     * @throws XPathException the x path exception
     * @see com.elbeno.xbrl.om.ixbrl.ixt.IXTForward#forward(String)
     */
    @Override
    public GDateValue forward(String date) throws XPathException {
        Matcher m = pattern.matcher(date);
        if (m.matches() && m.groupCount() == 2) {
            int y = IXTUtils.toYear(m.group(1));
            int M = Integer.parseInt(m.group(2));
            // The lexical form is zero-padded, so year 2012 and month 3 give "2012-03".
            String ts = String.format("%04d-%02d", y, M);
            AtomicValue x = GYearMonthValue.makeGYearMonthValue(ts, new ConversionRules()).asAtomic();
            return (GDateValue) x;
        } else {
            return new IXT2_dateyearmonthcjk().forward(date);
        }
    }
    
    /**
     * Backward.
     *
     * @param date the date
     * @return the string
     * @throws XPathException the x path exception
     */
    @Override
    public String backward(Item date) throws XPathException {
        String v = date.getStringValue();
        int l = v.length();
        // Only yyyy-MM-dd (10 characters) or yyyy-MM (7 characters) are handled. Both carry the
        // year in positions 0–4 and the month in positions 5–7.
        if(l != 10 && l != 7){
            return null;
        }
        int y = IXTUtils.toYear(v.substring(0, 4));
        int M = Integer.parseInt(v.substring(5, 7));
        // Years 100–999 keep four padded digits, and years 2000–2099 drop 2000 and pad to two.
        // Year 2012 with month 3 gives "12 3", and the month is never padded.
        if (y < 1000 && y >= 100) {
            return String.format("%04d %d", y, M);
        } else {
            return String.format("%02d %d", y >= 2100?y:(y < 2000?y:y - 2000), M);
        }
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        String s = argument[0].evaluateItem(context).getStringValue();
        GDateValue r = forward(s);
        if (r != null) {
            return r;
        }
        throw new XPathException("Invalid input value '" + s + "' for transformation funcion " + getDisplayName(),
                "XPTY0004", context);
    }
    
}
