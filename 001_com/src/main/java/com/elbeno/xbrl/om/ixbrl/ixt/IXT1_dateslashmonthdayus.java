/*
 * Converts US month/day text such as "1/31" into an xs:gMonthDay value, and converts values back
 * into month/day text. forward rejects impossible pairs before building the value. evaluateItem
 * turns a null result into XPTY0004.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

public class IXT1_dateslashmonthdayus extends IXTForwardBackwardDate {

	private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2})/([0-9]{1,2})\\s*$");
			
	@Override
	public GDateValue forward(String value) throws XPathException {
		/*
		 * Schema: us-m-d and us-mm-dd
		 * Example: 8/5, 1/31, 10/10 (5 Agosto, 31 Enero y 10 Octubre)
		 */
		Matcher m = pattern.matcher(value);
	
		if (m.matches() && (m.groupCount() == 2)) {						
			// In US order, group 1 is the month and group 2 the day. Both are at most two digits,
			// so they fit in a byte.
			byte DD = (byte)(Integer.parseInt(m.group(2)));
			byte MM = (byte)(Integer.parseInt(m.group(1)));
			// A gMonthDay has no year, so check against a leap year to allow 29 February.
			if (!GDateValue.isValidDate(2000, MM, DD)) {
				return null;
			}

			// Integer.MIN_VALUE means no timezone on the gMonthDay.
			GMonthDayValue xValueg = new GMonthDayValue(MM, DD, Integer.MIN_VALUE);
			return (GDateValue)xValueg;	
		
		} else {
			// No match
			return null;
		}					
	}
	
	@Override
	public String backward(Item item) throws XPathException {
		
		// Case yyyy-mm-dd -> mm/dd	
		String stringValue = item.getStringValue();
		int valueLength = stringValue.length();
		
		// A yyyy-mm-dd string keeps only its month and day, so "2005-01-31" gives "01/31".
		if (valueLength == 10){		
			int month = Integer.parseInt(stringValue.substring(5, 7));								
			int day = Integer.parseInt(stringValue.substring(8, 10));		
			
			return String.format("%02d/%02d", month, day);
				
		// Case yyyy-mm
		}else if (valueLength == 7){
			// For yyyy-mm, the last two year digits come first, so "2005-03" gives "05/03".
			int year = Integer.parseInt(stringValue.substring(2, 4));		            	
			int month = Integer.parseInt(stringValue.substring(5, 7));		            	
														
			return String.format("%02d/%02d", year, month);
			
		// Case dd/mm
		}else if (valueLength == 5){
			// A five-character value is split into characters 0 to 1 and 3 to 4 and written back
			// in the same order, so "05-21" gives "05/21".
			int day = Integer.parseInt(stringValue.substring(0, 2));		            	
			int month = Integer.parseInt(stringValue.substring(3, 5));		            	
														
			return String.format("%02d/%02d", day, month);			
			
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
