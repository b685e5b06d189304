package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * <code>IXT2_datemonthdayen</code> transforms English month names followed by a day.
 */
public class IXT2_datemonthdayen extends IXTForwardBackwardDate {

    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*" + "(January|February|March|April|May|June|July|August|September|October|November|December|"
            + "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|" + "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|"
            + "JANUARY|FEBRUARY|MARCH|APRIL|MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)"
            + "[^0-9]+([0-9]{1,2})[A-Za-z]{0,2}\\s*$");

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The month name comes first, in title case or capitals only, then a 1-2 digit day. Up to
        // two trailing letters allow an ordinal suffix, so "March 3rd" gives --03-03.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 2) {
            int day = Integer.parseInt(m.group(2));
            int month = IXTUtils.toMonth(m.group(1));
            // A day or month out of range makes asAtomic() throw instead of returning null.
            GMonthDayValue v = (GMonthDayValue) GMonthDayValue.makeGMonthDayValue(String.format("--%02d-%02d", month, day)).asAtomic();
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
        // The layout is picked by length: YYYY-MM-DD, the gMonthDay form --MM-DD or bare MM-DD.
        // Other lengths return null.
        if (v.length() == 10) {
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // The day is zero-padded, so March 5 gives "March 05".
            return String.format("%s %02d", IXTUtils.toMonthName(month, "en"), day);
        }
        if (v.length() == 7) {
            int month = Integer.parseInt(v.substring(2, 4));
            int day = Integer.parseInt(v.substring(5, 7));
            return String.format("%s %02d", IXTUtils.toMonthName(month, "en"), day);
        }
        if (v.length() == 5) {
            int month = Integer.parseInt(v.substring(0, 2));
            int day = Integer.parseInt(v.substring(3, 5));
            return String.format("%s %02d", IXTUtils.toMonthName(month, "en"), day);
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
