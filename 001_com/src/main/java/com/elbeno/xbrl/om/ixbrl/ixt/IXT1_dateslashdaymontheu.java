/*
 * Converts day/month text such as "31/01" into an xs:gMonthDay value, and converts values back
 * into day/month text. forward checks the day and month against a leap year before building the
 * value. evaluateItem turns a null result into an XPTY0004 error.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GMonthDayValue;

public class IXT1_dateslashdaymontheu extends IXTForwardBackwardDate {

	private static Pattern pattern = Pattern.compile("^\\s*([0-9]{1,2})/([0-9]{1,2})\\s*$");
	
	@Override
	public GDateValue forward(String value) throws XPathException {
		/*
		 * Schema: LU and MLU
		 * LU: dd/mm
		 * MLU: d/m
		 * 
		 * Example: 04/02, 31/01
		 */
		
		Matcher m = pattern.matcher(value);
	
		if (m.matches() && (m.groupCount() == 2)) {
			// The pattern allows at most two digits, so both numbers are at most 99 and the byte
			// casts cannot overflow.
			byte DD = (byte)(Integer.parseInt(m.group(1)));
			byte MM = (byte)(Integer.parseInt(m.group(2)));
			// 2000 is a leap year, so 29/02 is accepted.
			if (!GDateValue.isValidDate(2000, MM, DD)) {
				return null;
			}

			// Integer.MIN_VALUE is Saxon's marker for no timezone, so the gMonthDay carries none.
			GMonthDayValue xValueg = new GMonthDayValue(MM, DD, Integer.MIN_VALUE);
			return (GDateValue)xValueg;
		} else {
			// No match
			return null;
		}				
	}

	@Override
	public String backward(Item item) throws XPathException {
		// Case yyyy-mm-dd	
		String stringValue = item.getStringValue();
		int valueLength = stringValue.length();
		
		// The value is chosen by string length: 10 for yyyy-mm-dd, 7 for yyyy-mm, and 5 for mm-dd.
		// Any other length gives null.
		if (valueLength == 10){		
			int month = Integer.parseInt(stringValue.substring(5, 7));								
			int day = Integer.parseInt(stringValue.substring(8, 10));		
			
			return String.format("%02d/%02d", day, month);
				
		// Case yyyy-mm
		}else if (valueLength == 7){
			// Characters 2 to 3 are the last two digits of the year, so "2005-03" gives "03/05",
			// written as month/year.
			int year = Integer.parseInt(stringValue.substring(2, 4));		            	
			int month = Integer.parseInt(stringValue.substring(5, 7));		            	
														
			return String.format("%02d/%02d", month, year);
			
		// Case mm-dd
		}else if (valueLength == 5){
			// A five-character mm-dd such as "05-21" is swapped to day first, giving "21/05".
			int month = Integer.parseInt(stringValue.substring(0, 2));		            	
			int day = Integer.parseInt(stringValue.substring(3, 5));		            	
														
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
