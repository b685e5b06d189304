/*
 * Wraps a problem found on a single fact as a code 503 error. It keeps the fact and a detail
 * message so that getLinkableMessage can later render an HTML version in which the fact becomes a
 * link. It also offers a plain-text message for ordinary exception handling.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.util.TextTools;

public class XBRLValidationExceptionFactError extends XBRLValidationException implements LinkableErrorMessage {
	private static final long serialVersionUID = 1108179211917025548L;

	/**
	 * Retained so the linkable rendering can build a link to the fact rather than printing only
	 * its name.
	 */
	private XBRLFact fact;
	/**
	 * Detail text shown after the fact reference in the HTML rendering.
	 */
	private String message;

	/**
	 * When wrapping another validation exception, the plain message only names the fact and the
	 * inner exception becomes the cause. The inner exception's message is still stored for the
	 * HTML form.
	 */
	public XBRLValidationExceptionFactError(XBRLFact fact, XBRLValidationException ex) {
		super(503, String.format( //
				Messages.getString("XBRLValidationExceptionFactError"), //$NON-NLS-1$
				TextTools.lowerFirstWord(fact.getFriendlyName())), ex);
		// Assigned after super because Java requires the superclass constructor to run first.
		this.fact = fact;
		this.message = ex.getMessage();
	}

	/**
	 * With a raw message, the plain text is the formatted fact prefix plus a space plus the
	 * message. For example, if the prefix is "Error in fact x." the result is "Error in fact x.
	 * bad value".
	 */
	public XBRLValidationExceptionFactError(XBRLFact fact, String message) {
		super(503, String.format( //
				Messages.getString("XBRLValidationExceptionFactError"), //$NON-NLS-1$
				TextTools.lowerFirstWord(fact.getFriendlyName()))//
				+ " " + message);
		this.fact = fact;
		this.message = message;
	}

	private XBRLFact getFact() {
		return fact;
	}

	/**
	 * Builds an HTML page: the shared styles in the head, then a paragraph that starts with the
	 * localized prefix. The fact's plain name is replaced there by a link from
	 * LinkableErrorMessageHelpers, built with the given key and label providers.
	 */
	@Override
	public String getLinkableMessage(KeysForFactsProvider keysForFactsProvider, LabelsProvider labelsProvider) {
		StringBuilder ret = new StringBuilder();
		ret.append("<html><head>"); //$NON-NLS-1$
		ret.append(TextTools.getStyles());
		ret.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$
		ret.append("<p class=\"space\">"); //$NON-NLS-1$
		// lowerFirstWord is applied to the link markup itself, so the fact reference reads as part
		// of the sentence, matching the constructor's plain version.
		ret.append(String.format( //
				Messages.getString("XBRLValidationExceptionFactError"), //$NON-NLS-1$
				TextTools.lowerFirstWord(LinkableErrorMessageHelpers.getLinkForFact(getFact(), null,
						keysForFactsProvider, 16, labelsProvider))));
		// A space separates the prefix from the stored detail, whose first word is also lowered.
		ret.append(" "); //$NON-NLS-1$
		ret.append(TextTools.lowerFirstWord(message));
		return ret.toString();
	}
}
