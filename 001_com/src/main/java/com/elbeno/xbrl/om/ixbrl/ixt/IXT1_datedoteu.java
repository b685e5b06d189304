/*
 * Parses day.month.year text into an xs:date and formats such dates back into that text.
 * evaluateItem reads the argument's string value, runs forward, and turns a null result into an
 * XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

/**
 * iXBRL Transformation Rules 1.0
 * 
 * Accepts a date expressed in numerical form: day, dot, month, dot, year,
 * optionally surrounded by whitespace.
 * 
 * Example: 30.03.2010; 
 * 
 * Day and month may omit zero-padding.
 */
public class IXT1_datedoteu extends IXTForwardBackwardDate 
{
	private static Pattern pattern = Pattern.compile("^\\s*(\\d+)\\.(\\d+)\\.(\\d+)\\s*$");
	
	@Override
	public DateValue forward( String locDate ) throws XPathException {
		
	    Matcher matcher = pattern.matcher(locDate);
	    
	    // Text that does not fully match returns null, which evaluateItem reports as an error.
	    if( (matcher.matches() == false) || (matcher.groupCount() != 3) )
	    	return null;
	   
	    // try to convert the matching values
	    
	    int year = IXTUtils.toYear( matcher.group(3) );
	    int day = Integer.parseInt( matcher.group(1));
	    int mont = Integer.parseInt( matcher.group(2));
	    
	    // Fields are zero-padded into ISO form, e.g. day 1 and month 3 become "-03-01" at the end
	    // of the date text.
	    DateValue xsDataValue = new DateValue( String.format("%04d-%02d-%02d",year, mont, day));
	    // Integer.MIN_VALUE is Saxon's no-timezone marker, so the result carries no timezone.
	    xsDataValue.setTimezoneInMinutes(Integer.MIN_VALUE);
	    
	    return xsDataValue;
	}
	
	@Override
	public String backward( Item date ) throws XPathException {
		String str = date.getStringValue();
	
		// Only the ten-character yyyy-mm-dd form is handled; any other length, such as one with a
		// timezone suffix, returns null.
		if( str.length() != 10 ) return null;
		
	    int year = IXTUtils.toYear( str.substring(0, 4) );
	    int mont = Integer.parseInt(str.substring(5, 7));
	    int day = Integer.parseInt(str.substring(8, 10));
	    
	    // Day and month lose their padding, and years 2000 to 2099 shrink to two digits:
	    // 2010-03-30 gives "30.3.10", while 1999 stays four digits.
	    return String.format("%d.%d.%d",day, mont, year < 2100? year < 2000?year: year - 2000 : year );
	}
    
    @Override
    public Item evaluateItem(XPathContext xpce) throws XPathException {

    	Item xs = argument[0].evaluateItem(xpce);
    	String value = xs.getStringValue();

        Item result = forward( value );
    
        if( result == null )
       	 throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", xpce);

        return result;
    }
	
	
}
