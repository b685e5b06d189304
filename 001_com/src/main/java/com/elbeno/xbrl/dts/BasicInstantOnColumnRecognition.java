package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

import java.util.GregorianCalendar;

public class BasicInstantOnColumnRecognition implements InstantOnColumnRecognitionSupport {


	/**
	 * Returns BOP if the instant date corresponds to the BOP, EOP if it corresponds to the EOP
	 * ANY if the instant is within the timeframe and UNKNOWN if it is completely outside the range.
	 */
	@Override
	public HandleDateStep.InstantMode getInstantMode(XBRLFactItem x, ColumnPeriod cp) {
		final XBRLPeriod xp = x.getContext().getPeriod();
		switch(xp.getPeriodType()) {
		case INSTANT: {
				final GregorianCalendar gc = xp.getGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
				// Start is checked before end, so a column period whose start equals its end
				// reports BOP.
				if(cp.getStart().equals(gc)) return HandleDateStep.InstantMode.BOP;
				if(cp.getEnd().equals(gc)) return HandleDateStep.InstantMode.EOP;
				if(cp.containsIncl(xp)) return HandleDateStep.InstantMode.ANY;
				return HandleDateStep.InstantMode.UNKNOWN;
			}
		// Duration, forever and undefined periods never get a position inside the column.
		case DURATION:
			return HandleDateStep.InstantMode.UNKNOWN;
		case FOREVER:
			return HandleDateStep.InstantMode.UNKNOWN;
		case UNDEFINED_PERIOD_TYPE:
		default:
			return HandleDateStep.InstantMode.UNKNOWN;
		}
	}

	/**
	 * Based on the ROLE determines whether date is to be used as Begin Date or End Date
	 */
	public HandleDateStep.InstantMode getInstantMode(String role) {
		// Enum.valueOf throws IllegalArgumentException unless the use name is exactly an
		// InstantMode constant.
		return HandleDateStep.InstantMode.valueOf(FactUseItem.getUseFromRole(role));
	}
}
