/*
 * Converts US dotted dates such as "09.13.15" (month.day.year) into timezone-less xs:date values
 * and back again. evaluateItem runs forward on its first argument and throws XPTY0004 when forward
 * returns null.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

public class IXT1_datedotus extends IXTForwardBackwardDate {

   /**
    * The groups are month, day and year in that order, each a run of digits, and the whole value
    * may be surrounded by whitespace.
    */
   private static Pattern pattern = Pattern.compile("^\\s*(\\d+)\\.(\\d+)\\.(\\d+)\\s*$");  	// 09.13.15

   public IXT1_datedotus() 
   {}
   
   @Override
   public DateValue forward(String value)
			throws XPathException {
   
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches() && matcher.groupCount() == 3) {
			int y = IXTUtils.toYear(matcher.group(3));
			int d = Integer.parseInt(matcher.group(2));
			// For "09.13.15" this gives m=9 and d=13, and the year comes from
			// IXTUtils.toYear("15"). The year is then padded to four digits in the lexical date.
			int m = Integer.parseInt(matcher.group(1));
			DateValue dateValue = new DateValue(String.format("%04d-%02d-%02d", y, m ,d));
			// Integer.MIN_VALUE is Saxon's marker for "no timezone".
			dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);
			return dateValue;
		}
		return null;
	}
   
   @Override
   public String backward(Item input)
			throws XPathException {

		String value = input.getStringValue();
		if (value.length() == 10) {
			int y = IXTUtils.toYear(value.substring(0, 4));
			int m = Integer.parseInt(value.substring(5, 7));
			int d = Integer.parseInt(value.substring(8, 10));
			// 2015-09-13 becomes "9.13.15". Years from 2000 to 2099 have 2000 subtracted and all
			// others print in full, with no part zero-padded.
			return String.format("%d.%d.%d", m, d, y >= 2100 ? y : y < 2000 ? y : y - 2000);
		} 
		return null;
	}
	
	public Item evaluateItem(XPathContext c) throws XPathException
	{
		String value = argument[0].evaluateItem(c).getStringValue();
		DateValue result = forward(value);
		if (result != null) {
			return result;			
		} else {
			throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", c);
		}
	}

  
}
