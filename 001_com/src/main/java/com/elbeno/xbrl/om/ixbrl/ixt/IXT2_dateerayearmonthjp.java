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
 * <code>IXT2_dateerayearmonthjp</code> transforms Japanese era dates with year and month.
 */
public class IXT2_dateerayearmonthjp extends IXTForwardBackwardDate {
    
    /** Regex pattern to test compatibility */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*"
            + "(明治|明|大正|大|昭和|昭|平成|平|令和|令)[\\s\u00A0]*([0-9０-９]{1,2}|元)[\\s\u00A0]*(年)[\\s\u00A0]*([0-9０-９]{1,2})[\\s\u00A0]*(月)[\\s\u00A0]*$");

    /**
     * Convert the string value to a equivalent XSchema value using the provided format.
     * 
     * @param from The string representation to convert
     * @return The XSchema value
     * @throws XPathException
     */
    @Override
    public GDateValue forward(String from) throws XPathException {

        // The era and digit rules are the same as in the year-month-day era transform, without the
        // day part. The no-break space is allowed because Java's \s excludes it.
        Matcher m = pattern.matcher(from);
        // 年 and 月 are captured as groups, so the month sits in group 4.
        if (m.matches() && m.groupCount() == 5) {
            int year = IXTUtils.eraYear(m.group(1).toLowerCase(), m.group(2).toLowerCase());
            int month = Integer.parseInt(m.group(4));

            // asAtomic() raises an XPathException when the conversion fails. A month outside 1-12
            // therefore throws rather than returning null.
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
            return String.format("%s年%d月", IXTUtils.yearToEra(year, 0), month);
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
