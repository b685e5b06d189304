/*
 * Parses a month number and year such as 9/2004 into an xs:gYearMonth and formats a date or
 * gYearMonth string back as month/year text. evaluateItem runs forward on its first argument and
 * raises XPTY0004 when the pattern does not match.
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

/**
 * 
 * Implementation of the following transformations:
 * 
 * datemonthyear
 * 
 * Date spelled using calendar month number and year numeric Ex. 9/2004
 * 
 * Input data: MM/YYYY 
 * Return value: gYearMonth value.
 * 
 */
public class IXT3_datemonthyear extends IXTForwardBackwardDate {

	/**
	 * The month has one or two digits, any run of non-digits separates it from the year, and the
	 * year has four digits or one to two. Leading and trailing spaces are ignored, including
	 * no-break spaces.
	 */
	private static Pattern pattern = Pattern.compile(
			"^[\\s\u00A0]*([0-9]{1,2})[^0-9]+([0-9]{4}|[0-9]{1,2})[\\s\u00A0]*$");
	
	@Override
	public GDateValue forward(String s) throws XPathException {

		Matcher matcher = pattern.matcher(s);
		if (matcher.matches() && matcher.groupCount() == 2) {
			
			int year = IXTUtils.toYear(matcher.group(2));			
			int month = Integer.parseInt(matcher.group(1));
			// The year is padded to four digits, so month 9 with year 2004 gives 2004-09.
			GDateValue dateValue = (GDateValue) 
					GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d",year, month),
							new ConversionRules()).asAtomic();

			return dateValue;
		}
		
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		
		String s = item.getStringValue();
		String r;
		int offset = 0;
		
		int l = s.length();
		
		// Lengths 10 and 7 cover yyyy-mm-dd and yyyy-mm, which both hold the year at 0-4 and the
		// month at 5-7. Any other length returns null.
		if (l - offset == 10 || l - offset == 7) {
			
			int year = IXTUtils.toYear(s.substring(0, 4));
			
			int month = Integer.parseInt(s.substring(5, 7));
			
			// A year of 950 prints as 9/0950. Years 2000 to 2099 shrink to two digits, so 2004-09
			// gives 9/04. Any other year prints with at least two digits.
			if (year < 1000 && year >= 100) {
				r = String.format("%d/%04d", month, year);
				
			} else {
				// extract the last two digits
				year = (year >= 2100) ? year : ((year < 2000) ?  year : (year-2000));

				r = String.format("%d/%02d", month, year);
			}
			
			return r;
		}
		
		return null;
	}
	
	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		String s = argument[0].evaluateItem(context).getStringValue();
		GDateValue date = forward(s);
		if (date != null) {
			return date;
		} else {
			throw new XPathException(
					"Invalid input value '" + s + "' for transformation funcion " + getDisplayName(), 
					"XPTY0004", context);
		}
	}
}
