/*
 * Returns the start of a fact's period as an xs:dateTime with no timezone. The startDate element
 * is used first; if it is missing, the instant element is used, and if both are missing the period
 * is forever and XFIEPeriodIsForever is raised. The superclass method getPeriodNode supplies the
 * period.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEPeriodIsForever;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.TimeValue;

public class XFI_period_start extends XFI_is_period_function {

	private static final long serialVersionUID = -7587465399375201768L;

	public XFI_period_start() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLPeriod p = getPeriodNode(context);
		boolean m24 = false; // add 24 hours to a date-only instant value
		XMLFragment start = p.getElementStartDate();
		if (start == null) {
			start = p.getElementInstant();
			// Only the instant fallback moves a date-only value to the next midnight. A date-only
			// startDate on day D stays at D 00:00:00, while a date-only instant on day D becomes
			// D+1 00:00:00.
			m24 = true;
		}
		if (start == null) throw new XFIEPeriodIsForever("The period is forever!");
		CalendarValue c = XBRLPeriod.getCalendarValue(start.getStringValueCS());
		DateTimeValue dt = null;
		if (c instanceof DateTimeValue) {
			dt = (DateTimeValue) c;
			// A full dateTime is never shifted, whichever element it came from.
			m24 =  false;
		} else if (c instanceof DateValue) {
			dt = DateTimeValue.makeDateTimeValue((DateValue) c,(TimeValue) TimeValue.makeTimeValue("00:00:00"));
		}
		if (dt != null) {
			dt.setTimezoneInMinutes(Integer.MIN_VALUE);
			if (m24) return dt.add(new DayTimeDurationValue(1, 0, 24, 0, 0, 0));
		}
		return dt;
	}

}
