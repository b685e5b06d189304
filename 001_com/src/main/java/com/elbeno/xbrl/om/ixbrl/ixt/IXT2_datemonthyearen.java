package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * <code>IXT2_datemonthyearen</code> transforms dates written as English month name and year.
 */
public class IXT2_datemonthyearen extends IXTForwardBackwardDate {
    
    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*" + "(January|February|March|April|May|June|July|August|September|October|November|December|"
            + "Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|" + "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|"
            + "JANUARY|FEBRUARY|MARCH|APRIL|MAY|JUNE|JULY|AUGUST|SEPTEMBER|OCTOBER|NOVEMBER|DECEMBER)"
            + "[^0-9]+([0-9]{1,2}|[0-9]{4})\\s*$" );

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The pattern takes a month name then a 1-2 or 4 digit year, so a three-digit year does
        // not match.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 2) {
            int year = IXTUtils.toYear(m.group(2));
            int month = IXTUtils.toMonth(m.group(1));
            // asAtomic() raises an XPathException when the conversion fails, so an invalid
            // year-month throws rather than returning null.
            return (GDateValue) GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", year, month), new ConversionRules()).asAtomic();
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
        // Accepts YYYY-MM-DD and YYYY-MM alike, since year and month sit at the same positions in
        // both.
        if (v.length() == 10 || v.length() == 7) {
            int year = IXTUtils.toYear(v.substring(0, 4));
            int month = Integer.parseInt(v.substring(5, 7));
            // Three-digit years are padded to four so the pattern accepts them back. Unlike the
            // other English transforms, the short year here is zero-padded: 2005 gives "May 05",
            // while 1999 stays "May 1999".
            if (year < 1000 && year >= 100) {
                return String.format("%s %04d", IXTUtils.toMonthName(month,"en"), year);
            } else {
                return String.format("%s %02d", IXTUtils.toMonthName(month,"en"), year >= 2100 ? year : year < 2000 ? year : year-2000);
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
