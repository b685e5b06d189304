/*
 * Parses Latvian-style dates written as year, day, then month name, such as "5. gada 12. mar",
 * into an xs:date without timezone, and formats them back as "year. gada day. monthname". Input is
 * lowercased before matching. The month abbreviation is read by IXTUtils.toMonth, and the name for
 * output comes from IXTUtils.toMonthName with "lv". A failed match gives null, which evaluateItem
 * turns into an XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT4_dateyeardaymonthnamelv extends IXTForwardBackwardDate {

    
    /**
     * The jūn and jūl stems accept either "u" or "ū". The trailing [^0-9]* lets a full month name
     * follow its three-letter stem.
     */
    private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2})[^0-9]+([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|mai|j(?:u|\\u016b)n|j(?:u|\\u016b)l|aug|sep|okt|nov|dec)[^0-9]*$"); 
    
    @Override
    public GDateValue forward(String date) throws XPathException {
        Matcher m = pattern.matcher(date.toLowerCase());
        if(m.matches() && m.groupCount() == 3) {
            int y = Integer.parseInt(m.group(1));
            // A one- or two-digit year is taken as 2000 plus its value, so 5 becomes 2005;
            // four-digit years are kept.
            if(y < 100){
                y = 2000 + y;
            }
            int d = Integer.parseInt(m.group(2));
            
            String mn = m.group(3);
            int M = IXTUtils.toMonth(mn);
            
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
            
            // Years 100–999 print with four padded digits. Years 2000–2099 print minus 2000
            // without padding, so 2005 gives "5. gada …".
            if(y < 1000 && y >= 100){
                return String.format("%04d. gada %d. %s", y, d, IXTUtils.toMonthName(M, "lv"));
            }else{
                return String.format("%d. gada %d. %s", y >= 2100?y:(y < 2000?y:y-2000), d, IXTUtils.toMonthName(M, "lv"));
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
