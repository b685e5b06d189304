/*
 * Returns the instant of a fact's period as an xs:dateTime with no timezone. A period without an
 * instant element raises XFIEPeriodIsNotInstant. A full dateTime is returned as written. A
 * date-only instant is treated as the end of its day.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEPeriodIsNotInstant;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.TimeValue;

public class XFI_period_instant extends XFI_is_period_function {

	private static final long serialVersionUID = -5964416465567292204L;

	public XFI_period_instant() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLPeriod p = getPeriodNode(context);
		// For example, a date-only instant on day D becomes midnight at the start of D, and the 24
		// hours added below make it D+1 at 00:00:00.
		boolean m24 = true; // add 24 hours to a date-only value
		XMLFragment instantNode = p.getElementInstant();
		if (instantNode == null) {
			throw new XFIEPeriodIsNotInstant("The period is not instant!");
		} else {
			CalendarValue c = XBRLPeriod.getCalendarValue(instantNode.getStringValueCS());
			DateTimeValue dt = null;
			if (c instanceof DateTimeValue) {
				dt = (DateTimeValue) c;
				m24 =  false;
			} else if (c instanceof DateValue) {
				dt = DateTimeValue.makeDateTimeValue((DateValue) c,(TimeValue) TimeValue.makeTimeValue("00:00:00"));
			} 
			if (dt != null) {
				// Integer.MIN_VALUE is Saxon's no-timezone marker, so the result carries no
				// offset.
				dt.setTimezoneInMinutes(Integer.MIN_VALUE);
				if (m24) return dt.add(new DayTimeDurationValue(1, 0, 24, 0, 0, 0));
			}
			// This is null when the instant text is neither a date nor a dateTime.
			return dt;
		}
	}

}
