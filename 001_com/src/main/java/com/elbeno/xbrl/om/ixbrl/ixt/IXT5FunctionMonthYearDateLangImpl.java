/*
 * Supplies the single "cy" pattern for the month-year transformation, capturing the month before
 * the year.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Pattern;

public class IXT5FunctionMonthYearDateLangImpl extends IXTFunctionMonthYearDateLang {

    static String[] IXT5_langs = new String[] {"cy"};
    /**
     * The month list also accepts forms whose first letter is altered, for example "fai" beside
     * "mai". At least one non-digit must separate the month from a year of one, two or four
     * digits.
     */
    static Pattern IXT5_pattern[] = new Pattern[] {
            Pattern.compile("^[\\s\u00a0]*(ion|chwe|maw|faw|ebr|mai|fai|meh|feh|gor|ngor|aws|med|fed|hyd|tach|dach|nhach|thach|rhag|rag|ION|CHWE|MAW|FAW|EBR|MAI|FAI|MEH|FEH|GOR|NGOR|AWS|MED|FED|HYD|TACH|DACH|NHACH|THACH|RHAG|RAG|Ion|Chwe|Maw|Faw|Ebr|Mai|Fai|Meh|Feh|Gor|Ngor|Aws|Med|Fedi|Hyd|Tach|Dach|Nhach|Thach|Rhag|Rag)[^0-9]+([0-9]{1,2}|[0-9]{4})[\\s\u00a0]*$") /* cy */
    };

    @Override
    protected boolean isInverseOrder() {
        // The month is group 1 and the year group 2, so the order is never inverted.
        return false;
    }

    public IXT5FunctionMonthYearDateLangImpl() {
    }

    @Override
    public String getIXT4Lang() {
        return IXT5_langs[operation];
    }

    @Override
    public Pattern getIXT4Pattern() {
        return IXT5_pattern[operation];
    }
}
