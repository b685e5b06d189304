package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * <code>IXT2_datedaymonthyearen</code> transforms dates written as day, English month name and year.
 */
public class IXT2_datedaymonthyearen extends IXTForwardBackwardDate {
    
    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2})[^0-9]+"
            + "(January|February|March|April|May|June|July|August|September|October|November|December|"
            + "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|"
            + "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|"
            + "JANUARY|FEBRUARY|MARCH|APRIL|MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)"
            + "[^0-9]+([0-9]{4}|[0-9]{1,2})\\s*$");
            
    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The pattern takes a day, then a month name, then a year of 1-2 or 4 digits. The month
        // name must be in title case or all capitals, so "march" does not match. Any run of
        // non-digits separates the parts, so "5th of March 2020" matches.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 3) {
            int year = IXTUtils.toYear(m.group(3));
            int day = Integer.parseInt(m.group(1));
            int month = IXTUtils.toMonth(m.group(2));
            // The pattern only checks how many digits the day has. An impossible date such as 31
            // Feb is left to the DateValue constructor.
            DateValue v = new DateValue(String.format("%04d-%02d-%02d", year, month, day));
            // Integer.MIN_VALUE is Saxon's marker for a value with no timezone.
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
        // Only the plain YYYY-MM-DD form is converted; any other length returns null.
        if (v.length() == 10) {
            int year = IXTUtils.toYear(v.substring(0, 4));
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // Three-digit years are padded to four digits because the pattern reads back only 1-2
            // or 4 digit years. Years 2000 to 2099 are shortened, so 2023-03-05 gives "5 March
            // 23", while 1999 or 2150 stay in full.
            if (year < 1000 && year >= 100) {
                return String.format("%d %s %04d", day, IXTUtils.toMonthName(month,"en"), year);
            } else {
                return String.format("%d %s %d", day, IXTUtils.toMonthName(month,"en"), year >= 2100 ? year : year < 2000 ? year : year-2000);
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
