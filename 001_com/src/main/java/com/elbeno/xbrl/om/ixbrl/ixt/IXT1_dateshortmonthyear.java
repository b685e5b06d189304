/*
 * Converts text such as "May 01" (month abbreviation, then year) into an xs:gYearMonth value, and
 * converts such values back into that text. evaluateItem reads the first argument as a string and
 * passes it to forward. If forward returns null, evaluateItem raises XPTY0004. backward goes the
 * other way, rebuilding the display text from a yyyy-mm or yyyy-mm-dd string.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.GDateValue;
import net.sf.saxon.value.GYearMonthValue;

public class IXT1_dateshortmonthyear extends IXTForwardBackwardDate {

	/**
	 * The whole string must match, though whitespace around it is allowed. Month abbreviations are
	 * case-sensitive, so "MAY 01" fails, and the year must be exactly two or four digits, so "May
	 * 1" fails.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^\\s*(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+([0-9]{2}|[0-9]{4})\\s*$");
	
	@Override
	public GDateValue forward(String value) throws XPathException {
		/*
		 * Schema: mmm yy and mmm yyyy
		 * Example: May 01 for 2001-05, Jan 65 for 1965-01
		 */
		Matcher m = pattern.matcher(value);
	
		if (m.matches() && (m.groupCount() == 2)) {
			int yyyy = IXTUtils.toYear(m.group(2));
			int mm = IXTUtils.toMonth(m.group(1));
			
			// The year is padded to four digits and the month to two, so May with year 2001 gives
			// "2001-05".
			GYearMonthValue xValueg = (GYearMonthValue)GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", yyyy, mm), new ConversionRules()).asAtomic();	            
			return (GDateValue)xValueg;
		} else {
			// No match
			return null;
		}				
	}
	
	@Override
	public String backward(Item item) throws XPathException {
		String stringValue = item.getStringValue();
		int valueLength = stringValue.length();
		
		// Only lengths 7 (yyyy-mm) and 10 (yyyy-mm-dd) are handled. The day of a full date is
		// ignored, and any other length gives null.
		if ((valueLength == 10) || (valueLength == 7)){
			
			int year = IXTUtils.toYear(stringValue.substring(0, 4));
	        int month = Integer.parseInt(stringValue.substring(5, 7));
	        
	        // Years from 100 to 999 are padded to four digits, so 950 gives "May 0950". Because
	        // %02d only pads, years below 2000 or from 2100 up print every digit. Years 2000 to
	        // 2099 lose 2000, so 2001 gives "May 01".
	        if ((year < 1000) && (year >= 100)){
	        	return String.format("%s %04d", IXTUtils.toMonthName(month, "en").substring(0, 3), year);
	        }else{	        
	        	if (year >= 2100){
	        		return String.format("%s %02d", IXTUtils.toMonthName(month, "en").substring(0, 3), year);
	        	}else{
	        		if (year < 2000) 
	        			return String.format("%s %02d", IXTUtils.toMonthName(month, "en").substring(0, 3), year);
	        		else 
	        			return String.format("%s %02d", IXTUtils.toMonthName(month, "en").substring(0, 3), year - 2000);
	        	}	        	
	        }
		} else {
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
