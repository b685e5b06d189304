package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

/**
 * Decides where the instant of a fact falls in the period of a column
 */
public interface InstantOnColumnRecognitionSupport {

	/**
	 * @return the position of the fact's instant in the column period
	 */
	HandleDateStep.InstantMode getInstantMode(XBRLFactItem x, ColumnPeriod cp);
}
