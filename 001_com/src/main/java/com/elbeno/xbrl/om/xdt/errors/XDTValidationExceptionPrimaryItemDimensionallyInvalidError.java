/*
 * Reports a fact whose primary item is dimensionally invalid. The constructor builds a plain
 * message from the fact's concept QName, its XPointer path, its context id and the reason. It
 * keeps the fact, the reason and the validation history for later use. getLinkableMessage then
 * renders an HTML version with a link to the fact and a hierarchical account taken from that
 * history.
 */
package com.elbeno.xbrl.om.xdt.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.LinkableErrorMessageHelpers;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTValidationFactHistory;
import com.elbeno.xbrl.util.TextTools;

import javax.xml.namespace.QName;

public class XDTValidationExceptionPrimaryItemDimensionallyInvalidError extends XDTValidationException implements LinkableErrorMessage {
	private static QName							errorQName	= new QName(XDTRuntimeException.XBRLDIE, "PrimaryItemDimensionallyInvalidError");
	private XBRLFactItem							fact		= null;
	private String									reason		= "";
	private XDTValidationFactHistory				valTrack;

	private static final long	serialVersionUID	= -1740221072208376927L;

	public XDTValidationExceptionPrimaryItemDimensionallyInvalidError(XBRLFactItem fact, String reason, XDTValidationFactHistory valTrack) {
		// The plain message reads the context id directly, so the fact must have a context at
		// construction time. getLinkableMessage, by contrast, tolerates a missing one.
		super(errorQName, String.format(Messages.getString("XDTValidationExceptionPrimaryItemDimensionallyInvalidError"), fact.getElementDefinition().getQName(), fact.getXPointerXPath2Scheme(), fact.getContext().getId(), reason));
		this.fact = fact;
		this.reason = reason;
		this.valTrack = valTrack;
	}

	@Override
	public String getLinkableMessage(KeysForFactsProvider kP, LabelsProvider lP) {
		// Falls back to "unknown" when the fact has no context.
		String contId = "unknown";
		if (getFact().getContext() != null) {
			contId = getFact().getContext().getId();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		sb.append(TextTools.getStyles());
		sb.append("</head><body link=#000080 vlink=#000080>");
		sb.append("<p class=\"space\">");
		// Fills the second template with a link to the fact built from the key and label
		// providers, the context id, and the stored history rendered hierarchically. The result
		// sits inside an HTML body that carries the shared styles.
		sb.append(String.format(Messages.getString("XDTValidationExceptionPrimaryItemDimensionallyInvalidError.2"), LinkableErrorMessageHelpers.getLinkForFact(getFact(), null, kP, 16, lP), contId, LinkableErrorMessageHelpers.getHierarchicalMessage(valTrack, getFact(), kP, false)));
		sb.append("</p>");
		sb.append("</body></html>");
		return sb.toString();
	}

	public XBRLFactItem getFact() {
		return fact;
	}

	public String getReason() {
		return reason;
	}
}
