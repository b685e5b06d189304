package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * <code>IXT2_dateerayearmonthdayjp</code> transforms Japanese era dates with year, month and day.
 */
public class IXT2_dateerayearmonthdayjp extends IXTForwardBackwardDate {

    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*"
            + "(明治|明|大正|大|昭和|昭|平成|平|令和|令)[\\s\u00A0]*([0-9０-９]{1,2}|元)[\\s\u00A0]*(年)[\\s\u00A0]*([0-9０-９]{1,2})[\\s\u00A0]*(月)[\\s\u00A0]*([0-9０-９]{1,2})[\\s\u00A0]*(日)[\\s\u00A0]*$");

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        Matcher m = pattern.matcher(from);
        // The literal 年, 月 and 日 are captured as groups too, so month and day are read from groups
        // 4 and 6.
        if (m.matches() && m.groupCount() == 7) {
            int year = IXTUtils.eraYear(m.group(1).toLowerCase(), m.group(2).toLowerCase());
            // Integer.parseInt accepts full-width digits, so １２ reads as 12.
            int month = Integer.parseInt(m.group(4));
            int day = Integer.parseInt(m.group(6));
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
        // Only the plain YYYY-MM-DD form is converted; any other length returns null.
        if (v.length() == 10) {
            int year = IXTUtils.toYear(v.substring(0, 4));
            int month = Integer.parseInt(v.substring(5, 7));
            int day = Integer.parseInt(v.substring(8, 10));
            // Month and day are written without padding, for example 3月5日.
            return String.format("%s年%d月%d日", IXTUtils.yearToEra(year, 0), month, day);
        } else {
            return null;
        }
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
