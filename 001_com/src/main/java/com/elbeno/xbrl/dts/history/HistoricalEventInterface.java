package com.elbeno.xbrl.dts.history;

import java.util.Date;

public interface HistoricalEventInterface {
	/*
	 * Return message formated for humans
	 */
	public String getMessage();
	/*
	 * Return date
	 */
	public Date getDate();
	/*
	 * Return tooltip text, if any
	 */
	public String getToolTipText();
	/**
	 * Return 'toString()' in HTML format
	 * @return
	 */
	public String getHTMLString();
	/**
	 * Return nice historical text
	 */
	public String toString();
	
	/**
	 * True for messages meant for people. Only these appear in the history text and HTML views.
	 */
	public boolean isHuman();
	public String getSourceModule();
	/**
	 * Value supplied by an API call. Human-readable events return null.
	 */
	public Object getApiValue();
	
}
