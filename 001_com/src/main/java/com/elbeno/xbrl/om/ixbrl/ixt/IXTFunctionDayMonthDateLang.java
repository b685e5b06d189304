/*
 * Converts between a day-and-month phrase in some language and an xs:gMonthDay value. Subclasses
 * supply the regex, the language code, the field order and a month-conflict test. forward
 * lowercases the text, reads day and month from two capture groups and builds a gMonthDay with no
 * timezone. backward reads month and day from the value's text and writes them in the same order
 * with a month name for the language.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * Base class for functions that work on the "day-month-date-lang" format.
 *
 */
public abstract class IXTFunctionDayMonthDateLang extends IXTForwardBackwardDate {

    /**
     * True when the month comes before the day, both in the pattern's groups and in backward's
     * output.
     */
    protected abstract boolean isInverseOrder();
    public abstract Pattern getIXT4Pattern();
    public abstract String getIXT4Lang();
    /**
     * Checked only in day-first order; when true, forward appends a space to the month text before
     * IXTUtils.toMonth reads it.
     */
    public abstract boolean isConflictOnMonth(String monthAsString, String lang);

    @Override
    public GDateValue forward(String nodeValue) throws XPathException {
        String normalized = nodeValue.toLowerCase();
        Matcher matcher = getIXT4Pattern().matcher(normalized);

        // groupCount is the pattern's number of groups, not a match result, so a pattern with any
        // other count always yields null.
        if(matcher.matches() && matcher.groupCount() == 2) {
            int day;
            String month;

            if(isInverseOrder()){
                day = Integer.parseInt(matcher.group(2));
                month = matcher.group(1);
            }
            else{
                day = Integer.parseInt(matcher.group(1));
                month = matcher.group(2);

                if(isConflictOnMonth(month, getIXT4Lang())){
                    month = month.concat(" ");
                }
            }

            // If no month was found, return null.
            if(month.isEmpty()) return null;
            int monthInt = IXTUtils.toMonth(month);

            // For day 5 and month 3 this builds "--03-05"; Integer.MIN_VALUE marks the value as
            // having no timezone.
            GMonthDayValue result = (GMonthDayValue) GMonthDayValue.makeGMonthDayValue(String.format("--%02d-%02d", monthInt, day)).asAtomic();
            result.setTimezoneInMinutes(Integer.MIN_VALUE);

            return result;

        } else {
            return null;
        }
    }

    @Override
    public String backward(Item input) throws XPathException {
        String value = input.getStringValue();

        // The length picks the form: 10 is yyyy-mm-dd, 7 is --mm-dd and 5 is mm-dd, so "--03-05"
        // gives month 3 and day 5. A timezone suffix changes the length and gives null.
        if(value.length() == 10) {
            int month = Integer.parseInt(value.substring(5, 7));
            int day = Integer.parseInt(value.substring(8, 10));

            if (isInverseOrder()) {
                return String.format("%s %02d", IXTUtils.toMonthName(month, getIXT4Lang()), day);
            } else {
                return String.format("%02d %s", day, IXTUtils.toMonthName(month, getIXT4Lang()));
            }

        } else if(value.length() == 7) {
            int month = Integer.parseInt(value.substring(2, 4));
            int day = Integer.parseInt(value.substring(5, 7));

            if (isInverseOrder()) {
                return String.format("%s %02d", IXTUtils.toMonthName(month, getIXT4Lang()), day);
            } else {
                return String.format("%02d %s", day, IXTUtils.toMonthName(month, getIXT4Lang()));
            }

        } else if(value.length() == 5) {
            int month = Integer.parseInt(value.substring(0, 2));
            int day = Integer.parseInt(value.substring(3, 5));

            if (isInverseOrder()) {
                return String.format("%s %02d", IXTUtils.toMonthName(month, getIXT4Lang()), day);
            } else {
                return String.format("%02d %s", day, IXTUtils.toMonthName(month, getIXT4Lang()));
            }

        }

        return null;
    }

}
