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
Turns a date written per Chinese, Japanese and Korean conventions into xs:gYearMonth.

Example:

<ix:nonNumeric name="gyear" contextRef="year2010" format="ixt:dateyearmonthcjk" >2010年11月</ix:nonNumeric>


 * 
 */
public class IXT2_dateyearmonthcjk extends IXTForwardBackwardDate {

	private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2}|[\uFF10-\uFF19]{4}|[\uFF10-\uFF19]{1,2})[\\s\u00A0]*年[\\s\u00A0]*([0-9]{1,2}|[\uFF10-\uFF19]{1,2})[\\s\u00A0]*月\\s*$");

	@Override
	public GDateValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches() && m.groupCount() == 2) {
			int year = IXTUtils.toYear(m.group(1));
			int month = Integer.parseInt(m.group(2));
			return (GDateValue) GYearMonthValue.makeGYearMonthValue(String.format("%04d-%02d", year, month), new ConversionRules())
					.asAtomic();
		}
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		String value = item.getStringValue();
		int l = value.length();
		if (l != 10 && l != 7)
			return null;
		int y = IXTUtils.toYear(value.substring(0, 4));
		int m = Integer.parseInt(value.substring(5, 7));

		// 1) 4 digit year format, ‘western style’
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 2010年11月
		// 2) 2 digit year, ‘Japanese style’
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 10年11月
		if (y < 1000 && y >= 100)
			return String.format("%04d年%d月", y, m);
		else {
			y = y >= 2100 ? y : (y < 2000 ? y : y - 2000);
			return String.format("%02d年%d月", y, m);
		}
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item = argument[0].evaluateItem(context);
		String value = item.getStringValue();
		GDateValue result = forward(value);
		if (result != null)
			return result;
		// XPTY0004
		throw new XPathException("Invalid input value '" + value + "' for transformation funcion " + getDisplayName(), "XPTY0004", context);
	}

}
