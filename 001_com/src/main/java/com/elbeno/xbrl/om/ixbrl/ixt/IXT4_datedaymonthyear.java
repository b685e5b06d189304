/*
 * Parses day, month and year separated by non-digit runs into an xs:date with no timezone, and
 * formats a yyyy-MM-dd value back as "dd/MM/yy". Digits may be ASCII or Devanagari
 * (U+0966–U+096F). forward returns null when the pattern fails, and evaluateItem turns that into
 * an XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * The Class IXT4_datedaymonthyear.
 */
public class IXT4_datedaymonthyear extends IXTForwardBackwardDate{

    /**
     * The year group takes exactly four digits or one to two digits, so a three-digit year does
     * not match.
     */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9\u0966-\u096f]{1,2})[^0-9\u0966-\u096f]+([0-9\u0966-\u096f]{1,2})[^0-9\u0966-\u096f]+([0-9\u0966-\u096f]{4}|[0-9\u0966-\u096f]{1,2})[\\s\u00A0]*$"); 
    
    @Override
    public GDateValue forward(String date) throws XPathException {
        Matcher m = pattern.matcher(date);
        if(m.matches() && m.groupCount() == 3) {
            // Integer.parseInt reads Devanagari digits too because it relies on Character.digit.
            // The year text is converted by IXTUtils.toYear.
            int y = IXTUtils.toYear(m.group(3));
            int M = Integer.parseInt(m.group(2));
            int d = Integer.parseInt(m.group(1));
            String ts = String.format("%04d-%02d-%02d", y, M, d);
            DateValue x = new DateValue(ts);
            x.setTimezoneInMinutes(Integer.MIN_VALUE);
            return x;
        } else {
            return null;
        }
    }

    @Override
    public String backward(Item date) throws XPathException {
        String v = date.getStringValue();
        if(v.length() == 10){
            int y = IXTUtils.toYear(v.substring(0,4));
            int M = Integer.parseInt(v.substring(5, 7));
            int d = Integer.parseInt(v.substring(8, 10));
            // Years 100–999 keep four padded digits. Years 2000–2099 drop 2000, so 2015 prints as
            // "15". Other years print whole, e.g. 1999 or 2150.
            if(y < 1000 && y >= 100){
                return String.format("%02d/%02d/%04d", d, M, y);
            }else{
                return String.format("%02d/%02d/%02d", d, M, y >= 2100?y:(y < 2000?y:y - 2000));
            }
        }else{
            return null;
        }
    }
    
    public Item evaluateItem(XPathContext context) throws XPathException {
        String s = argument[0].evaluateItem(context).getStringValue();
        GDateValue r = forward(s);
        if (r != null) {
            return r;
        }
        throw new XPathException("Invalid input value '" + s + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
    }
    
}
