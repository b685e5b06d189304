/*
 * Parses year, month and day separated by non-digit runs into an xs:date without timezone, and
 * formats yyyy-MM-dd values back as "yy/M/d". The input first passes through
 * IXTUtils.normalizeJpNumbers. If the numeric pattern then fails, the normalized string goes to a
 * new IXT2_dateyearmonthdaycjk, and its result is returned even when null. A null from forward
 * makes evaluateItem raise XPTY0004.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * The Class IXT4_dateyearmonthday.
 */
public class IXT4_dateyearmonthday extends IXTForwardBackwardDate {
    
    /**
     * The groups are year (four digits or one to two), month and day, in that order.
     */
    private static Pattern pattern = Pattern
            .compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]+([0-9]{1,2})[^0-9]+([0-9]{1,2})[\\s\u00A0]*$"); 
    
    /**
     * Forward.
     *
     * @param dateJp the date jp
     * @return the g date value
     */
    @Override
    public GDateValue forward(String dateJp) throws XPathException {
        String date = IXTUtils.normalizeJpNumbers(dateJp);
        Matcher m = pattern.matcher(date);
        if (m.matches() && m.groupCount() == 3) {
            int y = IXTUtils.toYear(m.group(1));
            // Group 3 is the day and group 2 the month. Each is zero-padded in the lexical form,
            // so month 3 and day 5 give "-03-05" after the year.
            int d = Integer.parseInt(m.group(3));
            int M = Integer.parseInt(m.group(2));
            String ts = String.format("%04d-%02d-%02d", y, M, d);
            DateValue x = new DateValue(ts);
            x.setTimezoneInMinutes(Integer.MIN_VALUE);
            return x;
        } else {
            // The fallback receives the normalized text, not the original dateJp.
            return new IXT2_dateyearmonthdaycjk().forward(date);
        }
    }
    
    /**
     * Backward.
     *
     * @param date the date
     * @return the string
     */
    @Override
    public String backward(Item date) throws XPathException {
        String v = date.getStringValue();
        if (v.length() == 10) {
            int y = IXTUtils.toYear(v.substring(0, 4));
            int M = Integer.parseInt(v.substring(5, 7));
            int d = Integer.parseInt(v.substring(8, 10));
            // Years 100–999 keep four padded digits, and years 2000–2099 drop 2000 and pad to two.
            // Month and day stay unpadded, so 2012, month 3, day 5 gives "12/3/5".
            if (y < 1000 && y >= 100) {
                return String.format("%04d/%d/%d", y, M, d);
            } else {
                return String.format("%02d/%d/%d", y >= 2100?y:(y < 2000?y:y - 2000), M, d);
            }
        } else {
            return null;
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
