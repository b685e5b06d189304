/*
 * Builds a leaf tree node labelled with the given prefix, or "Period Type: " when the prefix is
 * null, followed by a word for the XBRL period type.
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class DTSContainerPeriodType extends DTSContainerSimple {

	private static final long serialVersionUID = -2771660889251257957L;

	public DTSContainerPeriodType(String prefix,XBRLItem.PeriodType periodType) {
		super("Period Type: ", prefix);
		// FOREVER is tested on its own and the chain below covers the other three types, so a
		// value that matches none of them, such as null, appends nothing.
		if(XBRLItem.PeriodType.FOREVER.equals(periodType))
			this.label += "Forever";
		if(XBRLItem.PeriodType.DURATION.equals(periodType))
			this.label += "Duration";
		else
			if(XBRLItem.PeriodType.INSTANT.equals(periodType))
				this.label += "Instant";
			else
				if (XBRLItem.PeriodType.UNDEFINED_PERIOD_TYPE.equals(periodType))
					this.label += "Undefined";
	}
}
