/*
 * Base class for history events. It keeps a timestamp, a message and an optional tooltip, and
 * builds a plain text line and an HTML form from them. Subclasses supply isHuman, getSourceModule
 * and getApiValue. The shorter constructors stamp the event with the current time.
 */
package com.elbeno.xbrl.dts.history;

import com.elbeno.xbrl.util.TextTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

public abstract class HistoricalEventImpl implements HistoricalEventInterface {
	private Date date  = null;
	private String message  = null;
	private String toolTip = null;
	/**
	 * Shows only hours and minutes, and each event holds its own formatter instance.
	 */
	private SimpleDateFormat historyEventDateFormater = new SimpleDateFormat("HH:mm");

	public HistoricalEventImpl(Date date, String message, String toolTip) {
		this.date  = date;
		this.message  = message;
		this.toolTip = toolTip;
	}

	public HistoricalEventImpl(String message) {
		this(message, null);
	}

	public HistoricalEventImpl(String message, String toolTip) {
		this(new Date(), message, toolTip);
	}
	
	/**
	 * return message
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	public Date getDate () {
		return date;
	}
	
	/**
	 * return string representation of
	 * this history event
	 * 
	 * @return
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("HistoricalEvent.AT")); //$NON-NLS-1$
		sb.append(" "); //$NON-NLS-1$
		sb.append(historyEventDateFormater.format(getDate()));
		sb.append(" "); //$NON-NLS-1$
		// The hours suffix is localized and may be blank, and it is appended only when non-empty.
		// For example, with an empty suffix an event at 14:05 reads as the AT word, 14:05 and then
		// the message, separated by single spaces.
		String hours = Messages.getString("HistoricalEvent.Hours").trim(); //$NON-NLS-1$
		if (hours.length() > 0) {
			sb.append(hours);
			sb.append(" "); //$NON-NLS-1$
		}

		sb.append(getMessage());
		return sb.toString();
	}

	/**
	 * @see com.elbeno.xbrl.dts.history.HistoricalEventInterface#getToolTipText()
	 */
	@Override
	public String getToolTipText() {
		return toolTip;
	}
	
	/**
	 * @see com.elbeno.xbrl.dts.history.HistoricalEventInterface#getHTMLString()
	 */
	@Override
	public String getHTMLString()  {
		String string = TextTools.textToHTML(toString());
		String tooltip = getToolTipText();
		if (tooltip != null) {
			try {
				// The tooltip is used as a regular expression to find its occurrences, and the
				// replacement is quoted, so each match is wrapped in bold. A tooltip that is not a
				// valid pattern leaves the HTML without bold text.
				return string.replaceAll(tooltip, "<b>" + Matcher.quoteReplacement(tooltip) + "</b>");
			} catch(PatternSyntaxException e) {
				return string;
			}
		}
		
		return string;
	}
}
