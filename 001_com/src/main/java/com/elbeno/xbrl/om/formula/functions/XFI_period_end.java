/*
 * Returns the end of a fact's period as an xs:dateTime with no timezone. The period node comes
 * from getPeriodNode in the superclass. The endDate element is read first and the instant element
 * second; a period with neither is forever and raises XFIEPeriodIsForever.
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

public class XFI_period_end extends XFI_is_period_function {

	private static final long serialVersionUID = -7587465399375201768L;

	public XFI_period_end() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		XBRLPeriod p = getPeriodNode(context);
		// A date-only value is first set to midnight at the start of its day. The 24 hours added
		// later move it to midnight at the end of that day, so day D ends at the first instant of
		// D+1.
		boolean m24 = true; // add 24 hours to a date-only value
		XMLFragment end = p.getElementEndDate();
		if (end == null) {
			end = p.getElementInstant();
		}
		if (end == null) throw new XFIEPeriodIsForever("The period is forever!");
		CalendarValue c = XBRLPeriod.getCalendarValue(end.getStringValueCS());
		DateTimeValue dt = null;
		if (c instanceof DateTimeValue) {
			dt = (DateTimeValue) c;
			m24 =  false;
		} else if (c instanceof DateValue) {
			dt = DateTimeValue.makeDateTimeValue((DateValue) c,(TimeValue) TimeValue.makeTimeValue("00:00:00"));
		} 
		if (dt != null) {
			// Integer.MIN_VALUE is Saxon's marker for no timezone, so any offset in the source
			// text is dropped.
			dt.setTimezoneInMinutes(Integer.MIN_VALUE);
			if (m24) return dt.add(new DayTimeDurationValue(1, 0, 24, 0, 0, 0));
		}
		// Text that parses to neither a dateTime nor a date leaves dt null, and null is returned.
		return dt;
	}

}
