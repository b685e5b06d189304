/*
 * Maps year-month text such as "10 August" or "2010 August" to an xs:gYearMonth and formats such
 * values back. evaluateItem runs forward on its first argument and throws XPTY0004 when forward
 * returns null.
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

public class IXT1_datelongyearmonth extends IXTForwardBackwardDate {

	/**
	 * The year comes first as exactly two or four digits, followed by a full English month name
	 * with a capital first letter.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*([0-9]{2}|[0-9]{4})\\s+(January|February|March|April|May|June|July|August|September|October|November|December)\\s*$"); // 10 August

	public IXT1_datelongyearmonth() 
	{}

   @Override
   public GDateValue forward(String value)
			throws XPathException
			{

		Matcher matcher = pattern.matcher(value);
		if (matcher.matches() && matcher.groupCount() == 2) {
			int y = IXTUtils.toYear(matcher.group(1));
			int m = IXTUtils.toMonth(matcher.group(2));
			// The value is built from the lexical "YYYY-MM" form with default ConversionRules, and
			// asAtomic unwraps the result.
			return (GDateValue)GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", y, m), new ConversionRules()).asAtomic();
		}
		return null;
			}
   
   @Override
   public String backward(Item input)
			throws XPathException {

		String value = input.getStringValue();
		int length = value.length();
		// Only date (length 10) and year-month (length 7) strings are handled. Both keep the year
		// at 0–4 and the month at 5–7.
		if (length == 10 || length == 7) {
			int y = IXTUtils.toYear(value.substring(0, 4));
			int m = Integer.parseInt(value.substring(5, 7));
			// Years from 100 to 999 are padded to four digits, so 500 prints as "0500 May".
			if (y < 1000 && y >= 100) {
				return String.format("%04d %s", y, IXTUtils.toMonthName(m, "en"));			
			} else {
				// Years from 2000 to 2099 have 2000 subtracted and are padded to two digits, so
				// 2005 gives "05 August". Other years, such as 1999 or 50, print as they are.
				return String.format("%02d %s", y >= 2100 ? y : y < 2000 ? y : y - 2000, IXTUtils.toMonthName(m, "en"));			
			}
		}
		return null;
	}
   
	public Item evaluateItem(XPathContext c) throws XPathException
	{
		String value = argument[0].evaluateItem(c).getStringValue();
		GDateValue result = forward(value);
		if (result != null) {
			return result;			
		} else {
			throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", c);
		}
	}

  
}
