package com.elbeno.xbrl.dts.history;

/**
 * Write side of the history log. Events added here are what ObtainHistoryInterface reads back.
 */
public interface StoreHistoryInterface extends ObtainHistoryInterface {
	/**
	 * Add event
	 * @param e HistoricalEvents 
	 */
	public void addEvent(HistoricalEventInterface e);
	
}
