package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * <code>IXT2_datemonthday</code> transforms numeric month and day values.
 */
public class IXT2_datemonthday extends IXTForwardBackwardDate {

    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2})[^0-9]+([0-9]{1,2})\\s*$");

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The pattern takes two 1-2 digit numbers, month first, split by any run of non-digits.
        // Both "3/15" and "3-15" give --03-15.
        Matcher m = pattern.matcher(from);
        if (m.matches() && m.groupCount() == 2) {
            int day = Integer.parseInt(m.group(2));
            int month = Integer.parseInt(m.group(1));
            // --MM-DD is the xs:gMonthDay lexical form. A day or month out of range makes
            // asAtomic() throw instead of returning null.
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
        // The layout is picked by length: YYYY-MM-DD (10), the gMonthDay form --MM-DD (7) or bare
        // MM-DD (5). Any other length returns null.
        if (v.length() == 10) {
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // Both parts are zero-padded, so March 5 gives 03/05.
            return String.format("%02d/%02d", month, day);
        }
        if (v.length() == 7) {
            int month = Integer.parseInt(v.substring(2, 4));
            int day = Integer.parseInt(v.substring(5, 7));
            return String.format("%02d/%02d", month, day);
        }
        if (v.length() == 5) {
            int month = Integer.parseInt(v.substring(0, 2));
            int day = Integer.parseInt(v.substring(3, 5));
            return String.format("%02d/%02d", month, day);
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
        // Only a pattern mismatch reaches this error; range errors are raised inside forward
        // itself.
        if (to == null) {
            throw new XPathException("Invalid input value '" + from + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
        }
        return to;
    }
}
