package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * <code>IXT2_datemonthdayyearen</code> transforms dates written as English month name, day and year.
 */
public class IXT2_datemonthdayyearen extends IXTForwardBackwardDate {
    
    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*"
            + "(January|February|March|April|May|June|July|August|September|October|November|December|"
            + "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|"
            + "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|"
            + "JANUARY|FEBRUARY|MARCH|APRIL|MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)"
            + "[^0-9]+([0-9]+)[^0-9]+([0-9]{4}|[0-9]{1,2})\\s*$" );

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // Accepts forms like "March 5, 2020" or "MAR 5 20", with the month name in title case or
        // capitals. The day group takes any number of digits, so range checking is left to
        // DateValue.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 3) {
            int day = Integer.parseInt(m.group(2));
            int month = IXTUtils.toMonth(m.group(1));
            int year = Integer.parseInt(m.group(3));
            // Any year below 100 counts as 2000 onward, so 20 becomes 2020.
            if (year < 100) {
                year += 2000;
            }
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
        if (v.length() == 10) {
            int year = IXTUtils.toYear(v.substring(0, 4));
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // Three-digit years are padded so the pattern's 4-digit branch reads them back. Years
            // 2000-2099 shrink without padding, so 2007-03-05 gives "March 5, 7".
            if (year < 1000 && year >= 100) {
                return String.format("%s %d, %04d", IXTUtils.toMonthName(month,"en"), day, year);
            } else {
                return String.format("%s %d, %d", IXTUtils.toMonthName(month,"en"), day, year >= 2100 ? year : year < 2000 ? year : year-2000);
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
