/*
 * Converts US month/day/year text such as "05/21/05" into an xs:date without a timezone, and
 * converts dates back into month/day/year text. evaluateItem passes the first argument through
 * forward and raises XPTY0004 on a null result.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT1_dateslashus extends IXTForwardBackwardDate {

	/**
	 * Any digit count is matched in each part. DateValue's parse of the padded string decides
	 * whether the date exists.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^\\s*(\\d+)/(\\d+)/(\\d+)\\s*$");
	
	@Override
	public GDateValue forward(String value) throws XPathException {
		/*
		 * Schema: us-m-d-y
		 * Example: 05/21/05, 10/3/0
		 */
		Matcher m = pattern.matcher(value);
	
		if (m.matches() && (m.groupCount() == 3)) {
			// The year comes from group 3 through IXTUtils.toYear, the month from group 1 and the
			// day from group 2.
			int y = IXTUtils.toYear(m.group(3));
			int MM = Integer.parseInt(m.group(1));
			int DD = Integer.parseInt(m.group(2));
			
			DateValue xValueg = new DateValue(String.format("%04d-%02d-%02d", y, MM, DD));
			// Integer.MIN_VALUE removes the timezone, leaving a plain date.
			xValueg.setTimezoneInMinutes(Integer.MIN_VALUE);
			return (GDateValue)xValueg;
		} else {
			// No match
			return null;
		}					
	}

	@Override
	public String backward(Item item) throws XPathException {
		// Case yyyy-mm-dd -> mm/dd/yy
			
		String stringValue = item.getStringValue();
		int valueLength = stringValue.length();
		
		// Only ten-character yyyy-mm-dd values are converted. Anything else gives null.
		if (valueLength == 10){		
			int year = IXTUtils.toYear(stringValue.substring(0, 4));
	        int month = Integer.parseInt(stringValue.substring(5, 7));
	        int day = Integer.parseInt(stringValue.substring(8, 10));
	        	        
	        // A year of 2005 becomes 05, so 2005-05-21 gives "05/21/05". Years outside 2000 to
	        // 2099 keep all their digits.
	        if (year >= 2100)
	        	return String.format("%02d/%02d/%02d", month, day, year);
	        else{
	        	if (year < 2000)
	        		return String.format("%02d/%02d/%02d", month, day, year);
	        	else
	        		return String.format("%02d/%02d/%02d", month, day, year - 2000);
	        }
	        	        
		}else{
			return null;
		}		
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		// First parameter: value to transform
		String value = this.argument[0].evaluateItem(context).getStringValue();
		GDateValue xValueg = this.forward(value);
		
		if (xValueg != null)
			return (Item)xValueg;
		else
			throw new XPathException("Invalid input value '" + value +"' for transformation funcion " + this.getDisplayName(), "XPTY0004", context);

	}

}
