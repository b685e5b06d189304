/*
 * Parses European long dates written as day, month and year, such as "13 September 2015", into a
 * timezone-less xs:date, and formats dates back the same way. evaluateItem wraps forward and
 * throws XPTY0004 on a null result.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

public class IXT1_datelongeu extends IXTForwardBackwardDate {

	/**
	 * The month group accepts any word characters, so which names pass depends on
	 * IXTUtils.toMonth. The day and the year are digit runs of any length.
	 */
	private static Pattern pattern = Pattern.compile("^\\s*(\\d+)\\s+(\\w+)\\s+(\\d+)\\s*$");  

	public IXT1_datelongeu() 
	{}

	@Override
	public GDateValue forward(String value)
			throws XPathException 
			{

		Matcher matcher = pattern.matcher(value);
		if (matcher.matches() && matcher.groupCount() == 3) {
			int y = IXTUtils.toYear(matcher.group(3));
			int m = IXTUtils.toMonth(matcher.group(2));
			int d = Integer.parseInt(matcher.group(1));
			// No range check on the month or day happens here, because the zero-padded string goes
			// straight to the DateValue constructor.
			DateValue dateValue = new DateValue(String.format("%04d-%02d-%02d", y, m ,d));
			dateValue.setTimezoneInMinutes(Integer.MIN_VALUE);
			return dateValue;
		}
		return null;
			}

	@Override
	public String backward(Item input) throws XPathException {

		String value = input.getStringValue();
		if (value.length() == 10) {
			int y = IXTUtils.toYear(value.substring(0, 4));
			int m = Integer.parseInt(value.substring(5, 7));
			int d = Integer.parseInt(value.substring(8, 10));
			// 2015-09-13 gives "13 September 15" and 1999-09-13 gives "13 September 1999". Neither
			// the day nor the shortened year is padded.
			return String.format("%d %s %d", d, IXTUtils.toMonthName(m, "en"), y >= 2100 ? y : y < 2000 ? y : y - 2000);
		} 
		return null;
	}

	@Override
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
