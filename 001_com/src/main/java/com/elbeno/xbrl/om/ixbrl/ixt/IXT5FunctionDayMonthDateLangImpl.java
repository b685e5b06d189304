/*
 * Supplies the single "cy" pattern for the day-month transformation, with day captured before
 * month.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Pattern;

public class IXT5FunctionDayMonthDateLangImpl extends IXTFunctionDayMonthDateLang {

    static String[] IXT5_langs = new String[] {"cy"};
    /**
     * Group 1 is a one- or two-digit day and group 2 the month token, accepted all lower case, all
     * upper case or capitalised. Up to seven non-digits may trail it, and a year after them fails.
     */
    static Pattern IXT5_pattern[] = new Pattern[] {
        Pattern.compile("^[\\s\u00a0]*([0-9]{1,2})[^0-9]*[^0-9a-zA-Z]+(ion|chwe|maw|ebr|mai|meh|gor|aws|med|hyd|tach|rhag|ION|CHWE|MAW|EBR|MAI|MEH|GOR|AWS|MED|HYD|TACH|RHAG|Ion|Chwe|Maw|Ebr|Mai|Meh|Gor|Aws|Med|Hyd|Tach|Rhag)[^0-9]{0,7}[\\s\u00a0]*$") /* cy */
    };

    @Override
    public String getIXT4Lang() {
        return IXT5_langs[operation];
    }

    @Override
    public Pattern getIXT4Pattern() {
        return IXT5_pattern[operation];
    }

    public IXT5FunctionDayMonthDateLangImpl() {
    }

    @Override
    protected boolean isInverseOrder() {
        return false;
    }

    /**
     * No day and month pair is rejected as a conflict for this language.
     */
    @Override
    public boolean isConflictOnMonth(String day, String month) {
        return false;
    }

}
