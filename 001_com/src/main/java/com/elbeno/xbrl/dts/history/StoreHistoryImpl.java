/*
 * Keeps history events in insertion order by being a linked list itself, so getHistory returns
 * this live list. The text and HTML renderings both skip events whose isHuman is false.
 */
package com.elbeno.xbrl.dts.history;

import java.util.Collection;
import java.util.LinkedList;

public class StoreHistoryImpl extends LinkedList<HistoricalEventInterface> implements StoreHistoryInterface {

	private static final long serialVersionUID = 8717098672660302401L;

	/**
	 * Create
	 */
	public StoreHistoryImpl() {
		super();
	}

	/**
	 * Return history log
	 */
	public Collection<HistoricalEventInterface>  getHistory() {
		return this;
	}
	
	/**
	 * Return nice history log, human readable messages only as text
	 */
	public String getHistoryAsString() {
		StringBuilder sb = new StringBuilder();
		// Each human event is followed by a newline, the last one included.
		for (HistoricalEventInterface hei: this) {
			if (hei.isHuman()) {
				sb.append(hei.toString());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Add event
	 * @param e HistoricalEvent
	 */
	public void addEvent(HistoricalEventInterface e) {
		add(e);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.dts.history.ObtainHistoryInterface#getHistoryAsHTMLString()
	 */
	@Override
	public String getHistoryAsHTMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<body>"); 
		int i = 0;
		for (HistoricalEventInterface hei: this) {
			if (hei.isHuman()) {
				// The counter counts only human events, so a break goes between shown entries and
				// never before the first one or after the last.
				if (i > 0) {
					sb.append("<br/>"); 
					
				}
				i++;
				sb.append(hei.getHTMLString());
			}
		}
		sb.append("</body>");
		return sb.toString();
	}

}
