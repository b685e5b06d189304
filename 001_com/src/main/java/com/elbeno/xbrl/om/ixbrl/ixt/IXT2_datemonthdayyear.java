package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * <code>IXT2_datemonthdayyear</code> transforms numeric month, day and year values.
 */
public class IXT2_datemonthdayyear extends IXTForwardBackwardDate {
    
    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2})[^0-9]+([0-9]{1,2})[^0-9]+([0-9]{4}|[0-9]{1,2})\\s*$");

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The pattern takes month, then day, then a 4 or 1-2 digit year, split by runs of
        // non-digits. "12/31/20" gives 2020-12-31.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 3) {
            int day = Integer.parseInt(m.group(2));
            int month = Integer.parseInt(m.group(1));
            int year = Integer.parseInt(m.group(3));
            // Any year below 100 counts as 2000 onward, so 7 becomes 2007 and 99 becomes 2099.
            // Four digits with leading zeros, such as 0012, also parse below 100.
            if (year < 100) {
                year += 2000;
            }
            // The pattern does not range-check month or day; the DateValue constructor rejects an
            // impossible date.
            DateValue v = new DateValue(String.format("%04d-%02d-%02d", year, month, day));
            v.setTimezoneInMinutes(Integer.MIN_VALUE);
            return v;
        } else {
            return null;
        }
    }

    /**
     * Convert the XSchema value to equivalent string representation using the provided format.
     * 
     * @param from The XSchema value to convert
     * @return The string value
     * @throws XPathException
     */
    @Override
    public String backward(Item from) throws XPathException {

        String v = from.getStringValue();
        if (v.length() == 10) {
            int year = IXTUtils.toYear(v.substring(0, 4));
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // Three-digit years are padded so they read back through the 4-digit branch. Years
            // 2000-2099 shrink to their last digits without padding, so 2007-03-05 gives 3.5.7.
            if (year < 1000 && year >= 100) {
                return String.format("%d.%d.%04d", month, day, year);
            } else {
                return String.format("%d.%d.%d", month, day, year >= 2100 ? year : year < 2000 ? year : year-2000);
            }
        }
        return null;
    }

    /**
     * Evaluate Saxon item
     * 
     * @param context the xpath context
     * @return the converted date value.
     * @throws XPathException
     */
    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        String from = argument[0].evaluateItem(context).getStringValue();
        GDateValue to = forward(from);
        if (to == null) {
            throw new XPathException("Invalid input value '" + from + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
        }
        return to;
    }
}
