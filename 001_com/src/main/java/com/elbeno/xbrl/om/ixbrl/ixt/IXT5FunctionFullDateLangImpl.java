/*
 * Supplies the single "cy" pattern for the full-date transformation, always in day, month, year
 * group order.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Pattern;

public class IXT5FunctionFullDateLangImpl extends IXTFunctionFullDateLang {

    static String[] IXT5_langs = new String[] {"cy"};
    /**
     * The year group tries one or two digits first, then four, so "2023" still matches by
     * backtracking, while a three-digit year fails.
     */
    static Pattern IXT5_pattern[] = new Pattern[] {
        Pattern.compile("^[\\s\u00a0]*([0-9]{1,2})[^0-9]*[^0-9a-zA-Z]+(ion|chwe|maw|ebr|mai|meh|gor|aws|med|hyd|tach|rhag|ION|CHWE|MAW|EBR|MAI|MEH|GOR|AWS|MED|HYD|TACH|RHAG|Ion|Chwe|Maw|Ebr|Mai|Meh|Gor|Aws|Med|Hyd|Tach|Rhag)[^0-9]+([0-9]{1,2}|[0-9]{4})[\\s\u00a0]*$") /* cy */
    };

    @Override
    public String getIXT4Lang() {
        return IXT5_langs[operation];
    }

    @Override
    public Pattern getIXT4Pattern() {
        return IXT5_pattern[operation];
    }

    public IXT5FunctionFullDateLangImpl() {
    }

    @Override
    protected boolean isInverseOrder() {
        return false;
    }


}
