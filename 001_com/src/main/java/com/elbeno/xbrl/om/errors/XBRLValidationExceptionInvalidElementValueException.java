/*
 * Reports code 506 when a fact item's value is invalid. The item and the detail message are kept
 * so that getLinkableMessage can render an HTML paragraph in which the element becomes a link. The
 * plain message names the element definition instead of the fact.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.util.TextTools;

public class XBRLValidationExceptionInvalidElementValueException extends XBRLValidationException
		implements LinkableErrorMessage {
	private XBRLFactItem factItem;
	private String message;
	private static final long serialVersionUID = -3263767832868095836L;

	public XBRLValidationExceptionInvalidElementValueException(XBRLFactItem factItem, String message) {
		// The plain message uses the element definition's friendly name, called with 16 and null,
		// followed by the detail text.
		super(506, String.format( //
				Messages.getString("XBRLValidationExceptionInvalidElementValueException"), //$NON-NLS-1$
				factItem.getElementDefinition().getFriendlyName(16, null), message));
		this.factItem = factItem;
		this.message = message;
	}

	public XBRLFactItem getFactItem() {
		return factItem;
	}

	/**
	 * Renders a full HTML document: shared styles, then one paragraph whose first argument is a
	 * fact link from the three-argument helper, with the detail message second. The paragraph and
	 * document are both closed before returning.
	 */
	@Override
	public String getLinkableMessage(KeysForFactsProvider keysForFactsProvider, LabelsProvider labelsProvider) {
		StringBuilder ret = new StringBuilder();
		ret.append("<html><head>"); //$NON-NLS-1$
		ret.append(TextTools.getStyles());
		ret.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$
		ret.append("<p class=\"space\">"); //$NON-NLS-1$
		ret.append(String.format( //
				Messages.getString("XBRLValidationExceptionInvalidElementValueException"), //$NON-NLS-1$
				LinkableErrorMessageHelpers.getLinkForFact(getFactItem(), null, keysForFactsProvider), message));
		ret.append("</p>"); //$NON-NLS-1$
		ret.append("</body></html>"); //$NON-NLS-1$
		return ret.toString();
	}
}
