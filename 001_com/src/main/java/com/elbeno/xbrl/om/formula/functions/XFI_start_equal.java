/*
 * Compares two date or dateTime arguments for equality. Each is turned into a GregorianCalendar
 * and the result is true when compareTo returns zero, so the two calendars must hold the same time
 * value.
 */
package com.elbeno.xbrl.om.formula.functions;

import java.util.GregorianCalendar;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;

public class XFI_start_equal extends XFFunction {
	private static final long serialVersionUID = 8388195348458894539L;

	public Item evaluateItem(XPathContext context) throws XPathException {
		Item item1 = argument[0].evaluateItem(context);
		Item item2 = argument[1].evaluateItem(context);
		GregorianCalendar c1 = getGregorianCalendar(item1);
		GregorianCalendar c2 = getGregorianCalendar(item2);
		return BooleanValue.get(c1.compareTo(c2) == 0);
	}
	
	
	/**
	 * Maps a DateValue or DateTimeValue to its calendar; any other item yields null.
	 */
	private GregorianCalendar getGregorianCalendar(Item dtItem) {
		if (dtItem instanceof DateValue) {
			DateValue date = (DateValue)dtItem;
			return date.getCalendar();
		}
		
		if (dtItem instanceof DateTimeValue) {
			DateTimeValue date = (DateTimeValue)dtItem;
			return date.getCalendar();
		}

		return null;
	}
}
