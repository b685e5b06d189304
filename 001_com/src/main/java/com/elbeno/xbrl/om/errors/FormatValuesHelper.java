package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.instance.XBRLNumber;

public class FormatValuesHelper {
	private FormatValuesHelper() {
	}

	/**
	 * Produce a Logger compatible text of the number with either the full detail or
	 * the shortened version (good for reading user) depending on the exactitude
	 * level of the DTS.
	 */
	public static String format(XBRLNumber number, DTSContainer dts) {
		// The choice follows the DTS setting on each call. dts must not be null.
		return dts.isShowExactitudeDetails() ? number.toString()
				: number.getFriendlyName(512, null);
	}

	/**
	 * Text of a calculation 1.1 value interval, such as "[9.5, 10.5]". An interval has one form
	 * only, whatever the exactitude setting of the DTS.
	 */
	public static String format(C11ValueInterval interval, DTSContainer dts) {
		return interval.toString();
	}
}
