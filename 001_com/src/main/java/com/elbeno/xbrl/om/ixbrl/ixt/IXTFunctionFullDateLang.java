/*
 * Converts between a full date phrase in some language and an xs:date, with subclasses supplying
 * the regex, the language code and the field order. forward lowercases the text, reads day, month
 * and year from three capture groups and builds a date with no timezone. backward splits a
 * yyyy-mm-dd string and writes the parts back with a month name for the language.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * Base class for functions that work on the "full-date-lang" format.
 *
 */
public abstract class IXTFunctionFullDateLang extends IXTForwardBackwardDate {

    protected abstract boolean isInverseOrder();
    public abstract Pattern getIXT4Pattern();
    public abstract String getIXT4Lang();

    @Override
    public GDateValue forward(String nodeValue) throws XPathException {
        String normalized = nodeValue.toLowerCase();
        Matcher matcher = getIXT4Pattern().matcher(normalized);
        if(matcher.matches() && matcher.groupCount() == 3) {
            int year;
            int day;

            // The month is always group 2; inverse order puts the year in group 1 and the day in
            // group 3, otherwise the reverse.
            if(isInverseOrder()){
                year = Integer.parseInt(matcher.group(1));
                day = Integer.parseInt(matcher.group(3));
            }
            else{
                year = Integer.parseInt(matcher.group(3));
                day = Integer.parseInt(matcher.group(1));
            }

            String month = matcher.group(2);

            // If no month was found, return null.
            if(month.isEmpty()) return null;

            int monthInt = IXTUtils.toMonth(month);
            // Two-digit years land in 2000 to 2099, so 21 becomes 2021; backward writes those
            // years back as two digits.
            if(year < 100) year += 2000;

            DateValue result = new DateValue(String.format("%04d-%02d-%02d", year, monthInt, day));
            // Integer.MIN_VALUE leaves the date without a timezone.
            result.setTimezoneInMinutes(Integer.MIN_VALUE);

            return result;

        } else {
            return null;
        }
    }

    @Override
    public String backward(Item input) throws XPathException {
        String value = input.getStringValue();

        // Only a 10-character value is handled, so a date with a timezone suffix gives null.
        if(value.length() == 10) {
            int year = IXTUtils.toYear(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(5, 7));
            int day = Integer.parseInt(value.substring(8, 10));

            if (isInverseOrder()) {
                // Years 100 to 999 are zero-padded to four digits, so 950 prints as 0950. Years
                // 2000 to 2099 drop the century without padding, so 2005 prints as 5, and all
                // other years print in full.
                if(year < 1000 && year >= 100) {
                    return String.format("%04d %s %d", year, IXTUtils.toMonthName(month, getIXT4Lang()), day);
                } else {
                    // years from 2000 to 2099 are written with two digits
                    year = year >= 2100 ? year: year < 2000 ? year: (year - 2000);
                    return String.format("%d %s %d", year, IXTUtils.toMonthName(month, getIXT4Lang()), day);
                }
            } else {
                if(year < 1000 && year >= 100) {
                    return String.format("%d %s %04d", day, IXTUtils.toMonthName(month, getIXT4Lang()), year);
                } else {
                    // years from 2000 to 2099 are written with two digits
                    year = year >= 2100 ? year: year < 2000 ? year: (year - 2000);
                    return String.format("%d %s %d", day, IXTUtils.toMonthName(month, getIXT4Lang()), year);
                }
            }
        }
        return null;
    }

}
