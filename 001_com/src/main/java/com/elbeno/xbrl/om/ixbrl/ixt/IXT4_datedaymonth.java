/*
 * Parses day-then-month text such as "5.3" or " 05 / 03 " into an XML Schema gMonthDay value, and
 * formats such values back as "dd/MM". forward matches the two digit groups, builds the lexical
 * form "--MM-dd" and returns null when the pattern fails. evaluateItem turns that null into an
 * XPTY0004 error. backward handles only strings of length 10, 7 or 5 and returns null for any
 * other length.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * The Class IXT4_datedaymonth.
 */
public class IXT4_datedaymonth extends IXTForwardBackwardDate{

    /**
     * Day comes first and month second, with any run of non-digits between them; whitespace or
     * no-break spaces may surround the value.
     */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9]{1,2})[^0-9]+([0-9]{1,2})[\\s\u00A0]*$"); 
    
    @Override
    public GDateValue forward(String date) throws XPathException {
        Matcher m = pattern.matcher(date);
        if(m.matches() && m.groupCount() == 2) {
            int d = Integer.parseInt(m.group(1));
            int M = Integer.parseInt(m.group(2));
            // Day 5 and month 3 give "--03-05".
            String ts = String.format("--%02d-%02d", M, d);
            GMonthDayValue x = (GMonthDayValue) GMonthDayValue.makeGMonthDayValue(ts).asAtomic();
            // Integer.MIN_VALUE is Saxon's marker for an absent timezone, so the result carries
            // none.
            x.setTimezoneInMinutes(Integer.MIN_VALUE);
            return x;
        } else {
            return null;
        }
    }
    
    @Override
    public String backward(Item date) throws XPathException {
        String v = date.getStringValue();
        // Length 10 reads month and day from positions 5–7 and 8–10 of a yyyy-MM-dd form, and
        // length 5 reads them from an MM-dd form. Month 3 and day 5 give "05/03".
        if(v.length() == 10) {
            int M = Integer.parseInt(v.substring(5, 7));
            int d = Integer.parseInt(v.substring(8, 10));
            return String.format("%02d/%02d", d, M);
        }else if(v.length() == 7){
            int y = Integer.parseInt(v.substring(2, 4));
            int M = Integer.parseInt(v.substring(5, 7));
            String ts = String.format("%02d/%02d", M, y);
            return ts;
        }else if(v.length() == 5){
            int M = Integer.parseInt(v.substring(0,2));
            int d = Integer.parseInt(v.substring(3, 5));
            return String.format("%02d/%02d", d, M);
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
