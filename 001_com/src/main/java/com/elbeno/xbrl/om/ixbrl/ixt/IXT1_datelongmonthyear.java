/*
 * Converts month-year text such as "April 16" or "April 2016" into an xs:gYearMonth and formats
 * such values back. evaluateItem applies forward to its first argument and throws XPTY0004 on
 * null.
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

public class IXT1_datelongmonthyear extends IXTForwardBackwardDate {

	/**
	 * The year must be exactly two or four digits and is passed to IXTUtils.toYear unchanged.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*(January|February|March|April|May|June|July|August|September|October|November|December)\\s+([0-9]{2}|[0-9]{4})\\s*$"); // April 16

	public IXT1_datelongmonthyear() 
	{}

   @Override
   public GDateValue forward(String value)
			throws XPathException {

		Matcher matcher = pattern.matcher(value);
		if (matcher.matches() && matcher.groupCount() == 2) {
			int y = IXTUtils.toYear(matcher.group(2));
			int m = IXTUtils.toMonth(matcher.group(1));
			// The value is built from the "YYYY-MM" lexical form using a new default
			// ConversionRules. asAtomic unwraps the conversion result before the cast.
			return (GDateValue)GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", y, m), new ConversionRules()).asAtomic();
		}
		return null;
	}
   
   @Override
   public String backward(Item input)
			throws XPathException {

		String value = input.getStringValue();
		int length = value.length();
		// "YYYY-MM-DD" (length 10) and "YYYY-MM" (length 7) both keep the year at 0–4 and the
		// month at 5–7, so any day part is ignored.
		if (length == 10 || length == 7) {
			int y = IXTUtils.toYear(value.substring(0, 4));
			int m = Integer.parseInt(value.substring(5, 7));
			// 2016-04 gives "April 16" and 2005-04 gives "April 05". Years outside 2000–2099 print
			// in full.
			return String.format("%s %02d", IXTUtils.toMonthName(m, "en"), y >= 2100 ? y : y < 2000 ? y : y - 2000);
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
