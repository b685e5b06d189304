package com.elbeno.xbrl.dts.history;

import java.util.Collection;

/**
 * Read side of a history log. Both string forms skip events whose isHuman is false.
 */
public interface ObtainHistoryInterface {
	/**
	 * Return log history
	 */
	public Collection<HistoricalEventInterface> getHistory();
	
	/**
	 * Return nice history log, human readable messages only as text
	 */
	public String getHistoryAsString();

	/**
	 * Return nice history log, human readable messages only as HTML
	 */
	public String getHistoryAsHTMLString();
	
}
