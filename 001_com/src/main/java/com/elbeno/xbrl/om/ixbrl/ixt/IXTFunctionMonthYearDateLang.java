/*
 * Converts between a month-and-year phrase in some language and an xs:gYearMonth, with subclasses
 * supplying the regex, the language code and the field order. forward lowercases the text, reads
 * year and month from two capture groups and builds the value. backward reads year and month from
 * a yyyy-mm or yyyy-mm-dd string and writes them with a month name for the language.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * Base class for functions that work on the "month-year-date-lang" format.
 *
 */
public abstract class IXTFunctionMonthYearDateLang extends IXTForwardBackwardDate {

    protected abstract boolean isInverseOrder();
    public abstract Pattern getIXT4Pattern();
    public abstract String getIXT4Lang();

    @Override
    public GDateValue forward(String nodeValue) throws XPathException {
        String normalized = nodeValue.toLowerCase();
        Matcher matcher = this.getIXT4Pattern().matcher(normalized);
        if(matcher.matches() && matcher.groupCount() == 2) {
            int year;
            String month;
            // Inverse order puts the year in group 1 and the month in group 2; otherwise the month
            // comes first. An empty month group gives null.
            if(isInverseOrder()){
                year = Integer.parseInt(matcher.group(1));
                month = matcher.group(2);
                if(month.isEmpty()) return null;
            }
            else{
                year = Integer.parseInt(matcher.group(2));
                month = matcher.group(1);
                if(month.isEmpty()) return null;
            }

            int monthInt = IXTUtils.toMonth(month);
            // Years below 100 become 2000 plus the value, so 7 becomes 2007, which matches
            // backward's two-digit output.
            if(year < 100) year += 2000;
            ConversionRules conversionRules = new ConversionRules();
            // asAtomic returns the converted value and raises XPathException if the built string
            // is not a valid gYearMonth. No timezone is set here.
            GDateValue result = (GDateValue) GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", year, monthInt), conversionRules).asAtomic();
            return result;

        } else {
            return null;
        }
    }

    @Override
    public String backward(Item input) throws XPathException {
        String value = input.getStringValue();
        // Both lengths share the yyyy-mm prefix, so year and month come from the same positions;
        // "2021-03" gives 2021 and 3.
        if(value.length() == 10 || value.length() == 7) {
            int year = IXTUtils.toYear(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(5, 7));
            if (isInverseOrder()) {
                if(year < 1000 && year >= 100) {
                    return String.format("%04d %s", year, IXTUtils.toMonthName(month, getIXT4Lang()));
                } else {
                    // years from 2000 to 2099 are written with two digits
                    year = year >= 2100 ? year: year < 2000 ? year: (year - 2000);
                    return String.format("%d %s", year, IXTUtils.toMonthName(month, getIXT4Lang()));
                }
            } else {
                if(year < 1000 && year >= 100) {
                    return String.format("%s %04d", IXTUtils.toMonthName(month, getIXT4Lang()), year);
                } else {
                    // years from 2000 to 2099 are written with two digits
                    year = year >= 2100 ? year: year < 2000 ? year: (year - 2000);
                    return String.format("%s %d", IXTUtils.toMonthName(month, getIXT4Lang()), year);
                }
            }
        }
        return null;
    }

}
