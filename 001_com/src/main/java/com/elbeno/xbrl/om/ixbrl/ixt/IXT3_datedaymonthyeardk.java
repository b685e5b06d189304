package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * 
 * Implementation of the following transformations:
 * 
 * datedaymonthyeardk
 * 
 * Date spelled in Danish using calendar day of month, literal month
 * name and year numeric. If day has one character, leading zero might be given.
 * Ex. 3. august 2010
 * 
 * Input data: DD. month YYYY or DD month YY Return value: Gregorian date value.
 * 3.august 10 -> 2010-08-03 
 * 19. juni 2012 -> 2012-06-19
 */
public class IXT3_datedaymonthyeardk extends IXTForwardBackwardDate {

	/**
	 * The year must have 4 digits or 1-2 digits, so a 3-digit year does not match. The month
	 * suffix and dots are non-capturing, which keeps groupCount at 3.
	 */
	private static Pattern pattern1 = Pattern.compile(
			"^\\s*([0-9]{1,2})[^0-9]+(jan|feb|mar|apr|maj|jun|jul|aug|sep|okt|nov|dec)(?:[A-Za-z]*)(?:[.]*)[^0-9]*([0-9]{4}|[0-9]{1,2})\\s*$", Pattern.CASE_INSENSITIVE);	

	@Override
	public GDateValue forward(String s) throws XPathException {

		Matcher matcher = pattern1.matcher(s);
		if (matcher.matches() && matcher.groupCount() == 3) {
			
			int year = Integer.parseInt(matcher.group(3));
			// Short years are placed in the 2000s. For example, "10" becomes 2010 and "99" becomes
			// 2099.
			if (year<100) year = 2000+year;
			int day = Integer.parseInt(matcher.group(1));
			// The pattern admits only known month prefixes, so the result is not checked here.
			int month = IXTUtils.toMonth(matcher.group(2));
			
			DateValue dateValue =  new DateValue(String.format("%04d-%02d-%02d", year, month, day));
			dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);

			return dateValue;
		}

		return null;
	}
	
	@Override
	public String backward(Item item) throws XPathException {

		String s = item.getStringValue();
		String r;
		int offset = 0;

		if (s.length() - offset == 10) {

			int year = IXTUtils.toYear(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(5, 7));
			int day = Integer.parseInt(s.substring(8, 10));

			// Years 100-999 are written with four digits, for example 950 becomes "0950". Years
			// 2000-2099 lose the century and are not padded, so 2005 becomes "5" and 2010 becomes
			// "10". All other years are printed in full.
			if (year < 1000 && year >= 100) {
				
				r = String.format("%d. %s %04d", day, IXTUtils.toMonthName(month, "dk"), year);
				
			} else {
				
				// extract the last two digits
				year = (year >= 2100) ? year : ((year < 2000) ?  year : (year-2000));

				r = String.format("%d. %s %d", day, IXTUtils.toMonthName(month, "dk"), year);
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
