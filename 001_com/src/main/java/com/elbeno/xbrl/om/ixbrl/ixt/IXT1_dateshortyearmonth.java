/*
 * Converts text such as "01 May" (year, then month abbreviation) into an xs:gYearMonth value, and
 * converts such values back into that text. evaluateItem sends the first argument's string to
 * forward and raises XPTY0004 when it returns null. backward rebuilds the year-first text from a
 * yyyy-mm or yyyy-mm-dd string.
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

public class IXT1_dateshortyearmonth extends IXTForwardBackwardDate {

	/**
	 * The year comes first and must be two or four digits. The month abbreviation is
	 * case-sensitive, and whitespace is allowed around the whole string.
	 */
	private static Pattern pattern = java.util.regex.Pattern.compile("^\\s*([0-9]{2}|[0-9]{4})\\s+(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s*$");

		
	@Override
	public GDateValue forward(String value) throws XPathException {
		/*
		 * Schema: yy mmm and yyyy mmm
		 * Example: 01 May for 2001-05, 65 Jan for 1965-01
		 */
		Matcher m = pattern.matcher(value);
	
		if (m.matches() && (m.groupCount() == 2)) {
			// Here group 1 holds the year and group 2 the month, the reverse of the month-first
			// form.
			int yyyy = IXTUtils.toYear(m.group(1));
			int mm = IXTUtils.toMonth(m.group(2));
			
			// Zero-padding gives a lexical form such as "2001-05", which Saxon parses into the
			// gYearMonth.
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
		
		// A yyyy-mm-dd string is accepted but its day is dropped. Lengths other than 7 or 10 give
		// null.
		if ((valueLength == 10) || (valueLength == 7)){
			
			int year = IXTUtils.toYear(stringValue.substring(0, 4));
	        int month = Integer.parseInt(stringValue.substring(5, 7));
	        
	        // Years 100 to 999 pad to four digits. Years 2000 to 2099 become two digits, so 2001
	        // gives "01 May". All other years print in full, since %02d never truncates.
	        if ((year < 1000) && (year >= 100)){
	        	return String.format("%04d %s", year, IXTUtils.toMonthName(month, "en").substring(0, 3));
	        }else{
	        	if (year >= 2100){
					return String.format("%02d %s", year, IXTUtils.toMonthName(month, "en").substring(0, 3));
				}else{
					if (year < 2000)
						return String.format("%02d %s", year, IXTUtils.toMonthName(month, "en").substring(0, 3));
					else
						return String.format("%02d %s", year - 2000, IXTUtils.toMonthName(month, "en").substring(0, 3));
				}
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
