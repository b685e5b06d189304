package com.elbeno.xbrl.dts.history;

import java.util.Date;

/**
 * 
 * HistoricalEvent implementation for 
 * vary human readable information related to particular processor run
 * 
 */
public class HumanReadableHistoricalEventImpl extends HistoricalEventImpl {

	private String sourceModule = null;

	/**
	 * Takes an explicit date. The other constructors use the current time.
	 */
	public HumanReadableHistoricalEventImpl(
			Date date, String message, String toolTip, String sourceModule) {
		super(date, message, toolTip);
		this.sourceModule = sourceModule;
	}

	/**
	 * 
	 * @param message - for human visible messages only
	 * @param toolTip optional tooltip
	 * @param sourceModule - source module as identified by the
	 * insert call 
	 */
	public HumanReadableHistoricalEventImpl(String message, String toolTip, String sourceModule) {
		super(message, toolTip);
		this.sourceModule = sourceModule;
	}

	/**
	 * @param message
	 * @param sourceModule
	 */
	public HumanReadableHistoricalEventImpl(String message, String sourceModule) {
		super(message);
		this.sourceModule = sourceModule;
	}

	/**
	 * Always human, so these events are the ones listed by getHistoryAsString and
	 * getHistoryAsHTMLString.
	 */
	@Override
	public boolean isHuman() {
		return true;
	}
	
	@Override
	public String getSourceModule() {
		return sourceModule;
	}

	/**
	 * Human events carry no API value.
	 */
	@Override
	public Object getApiValue() {
		return null;
	}

}
