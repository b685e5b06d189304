/*
 * Declares what an object exposes about its history: the events supplied through API calls, one
 * historical message and a tooltip text.
 */
package com.elbeno.xbrl.dts.history;

import java.util.Collection;

public interface HasSomethingToSay {

	public abstract Collection<ApiHistoricalEventImpl> getApiMessages();

	public abstract HistoricalEventInterface getHistoricalMessage();

	public abstract String getTooltip();

}
