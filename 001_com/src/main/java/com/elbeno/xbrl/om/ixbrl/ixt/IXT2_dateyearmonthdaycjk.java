package com.elbeno.xbrl.om.ixbrl.ixt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.GDateValue;

/**
 * <pre>
2010年11月05日, 10年11月5日
'ixt:dateyearmonthdaycjk', which turns a date written per Chinese, Japanese and Korean conventions into a xs:date.
</pre>
 */
public class IXT2_dateyearmonthdaycjk extends IXTForwardBackwardDate {

	private static Pattern pattern = Pattern.compile("^[\\s\u00A0]*([0-9]{4}|[0-9]{1,2}|[\uFF10-\uFF19]{4}|[\uFF10-\uFF19]{1,2})[\\s\u00A0]*年[\\s\u00A0]*([0-9]{1,2}|[\uFF10-\uFF19]{1,2})[\\s\u00A0]*月[\\s\u00A0]*([0-9]{1,2}|[\uFF10-\uFF19]{1,2})[\\s\u00A0]*日[\\s\u00A0]*$");

	@Override
	public GDateValue forward(String v) throws XPathException {
		Matcher m = pattern.matcher(v);
		if (m.matches() && m.groupCount() == 3) {
			int year = IXTUtils.toYear(m.group(1));
			int day = Integer.parseInt(m.group(3));
			int mon = Integer.parseInt(m.group(2));
			DateValue date = new DateValue(String.format("%04d-%02d-%02d", year, mon, day));// YYYY-MM-DD
			date.setTimezoneInMinutes(Integer.MIN_VALUE);
			return date;
		}
		return null;
	}

	@Override
	public String backward(Item item) throws XPathException {
		String value = item.getStringValue();
		if (value.length() != 10)
			return null;
		int y = IXTUtils.toYear(value.substring(0, 4));
		int m = Integer.parseInt(value.substring(5, 7));
		int d = Integer.parseInt(value.substring(8, 10));

		// 1) 4 digit year format, ‘western style’
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 2010年11月05日
		// 2) 2 digit year, ‘Japanese style’
		// A date value of "2010-11-05" could presented by an area audience as follows:
		// 10年11月5日
		if (y < 1000 && y >= 100)
			return String.format("%04d年%d月%d日", y, m, d);
		else {
			y = y >= 2100 ? y : (y < 2000 ? y : y - 2000);
			return String.format("%02d年%d月%d日", y, m, d);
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
