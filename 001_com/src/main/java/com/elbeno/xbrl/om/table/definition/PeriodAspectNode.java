/*
 * Holds the periods an aspect node lays out along a table axis as an indexed array, with a
 * trailing null slot for the unreported value when the parent includes it. Cell headers carry an
 * index into that array. getMember returns the period for the first header that matches this
 * aspect, and getLabel formats the indexed period as date text. getPeriodType always throws
 * UnsupportedOperationException.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.dts.ColumnPeriod;
import com.elbeno.xbrl.dts.InstanceExplorer;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.GregorianCalendar;
import java.util.Set;

public class PeriodAspectNode implements PeriodsAspectInterface, HasAspectNode {

	private XBRLAspectNode parent;
	private XBRLPeriod[] periods = null;
	
	public PeriodAspectNode(XBRLAspectNode parent) {
		this.parent = parent;
	}

	@Override
	public void resetNode() {
		// Do nothing
	}

	@Override
	public XBRLAspectNode getAspectNode() {
		return parent;
	}

	@Override
	public Object getAspectClashIdentity() {
		return 16;
	}
	
	@Override
	public int getAspectType() {
		return 16;
	}

	@Override
	public XBRLItem.PeriodType getPeriodType(XBRLItem item) {
		throw new UnsupportedOperationException("Resolve period from a period aspect node is not supported. Concepts can only be resolved from an XBRL report and a filter shall be linked with the table");
	}

	@Override
	public XBRLPeriod[] getPeriods() {
		// Before setValues this is a fresh all-null array of getMembersCount slots: one if the
		// unreported value is included, otherwise none.
		return periods == null ? new XBRLPeriod[getMembersCount()] : periods;
	}
	
	@Override
	public void setValues(Set<?> values) {
		periods = new XBRLPeriod[values.size() + (parent.isIncludeUnreportedValue() ? 1 : 0)];
		// For example, two periods with the unreported value included give length 3. toArray
		// writes slots 0 and 1 and sets slot 2 to null.
		periods = values.toArray(periods);
	}

	@Override
	public int getMembersCount() {
		return periods == null ? (parent.isIncludeUnreportedValue() ? 1 : 0) : periods.length;
	}

	@Override
	public XBRLPeriod getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		for (int t=0; t<moduleCombiHeaders.length; t++) {
			CellHeader ch = moduleCombiHeaders[t];
			if (ch!=null) {
				CellHeader r = ch.findAspect(this, null);
				if (r != null) {
					int indexNumber = r.getIndexNumber();
					// A negative or past-the-end index gives null rather than an exception.
					if (indexNumber<0) return null;
					XBRLPeriod[] array = getPeriods();
					if (indexNumber>=array.length) return null;
					return array[indexNumber];
				}
			}
		}
		return null;
	}

	@Override
	public String getLabel(CellHeader ch) {
		int indexNumber = ch.getIndexNumber();
		if (indexNumber<0) return "Invalid index value "+indexNumber;
		XBRLPeriod[] array = getPeriods();
		if (indexNumber>=array.length) return "Invalid index value "+indexNumber;
		XBRLPeriod period = array[indexNumber];
		// A null slot, such as the unreported one, labels as empty text.
		if (period == null) return "";
		if (period.isInstant()) {
			GregorianCalendar instant = period.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
			// An instant passes the same date as both start and end.
			return InstanceExplorer.getStringOfDateStep(instant, instant, -2);
		} else if (period.isForever()) {
			return period.toString();
		} else {
			// For a duration, the step comes from ColumnPeriod.getBestFitDateStep for this period.
			return InstanceExplorer.getStringOfDateStep(period.getRawGregorianCalendarDate(XBRLPeriod.DATE_START), period.getRawGregorianCalendarDate(XBRLPeriod.DATE_END),
					ColumnPeriod.getBestFitDateStep(period, 1));
		}
	}

	@Override
	public void clear() {
		parent = null;
		periods = null;
	}

}
