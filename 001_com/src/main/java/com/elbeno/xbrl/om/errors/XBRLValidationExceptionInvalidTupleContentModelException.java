/*
 * Reports code 505 when a tuple's content does not fit its content model. The tuple and detail
 * text are kept so that getLinkableMessage can build an HTML paragraph with a link to the tuple in
 * place of its plain friendly name.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.util.TextTools;

public class XBRLValidationExceptionInvalidTupleContentModelException extends XBRLValidationException
		implements LinkableErrorMessage {
	private XBRLFactTuple factTuple;
	private String message;
	private static final long serialVersionUID = -3263767832868095836L;

	public XBRLValidationExceptionInvalidTupleContentModelException(XBRLFactTuple factTuple, String message) {
		super(505, String.format( //
				Messages.getString("XBRLValidationExceptionInvalidTupleContentModelException"), //$NON-NLS-1$
				factTuple.getFriendlyName(), message));
		this.factTuple = factTuple;
		this.message = message;
	}

	public XBRLFactTuple getFactTuple() {
		return factTuple;
	}

	/**
	 * A null labelsProvider is replaced with the shared provider from LabelsProviderInstance. This
	 * happens before the link is built, because the five-argument helper receives it directly.
	 */
	@Override
	public String getLinkableMessage(KeysForFactsProvider keysForFactsProvider, LabelsProvider labelsProvider) {
		StringBuilder ret = new StringBuilder();
		if (labelsProvider == null) {
			labelsProvider = LabelsProviderInstance.getLabelsProvider();
		}
		ret.append("<html><head>"); //$NON-NLS-1$
		ret.append(TextTools.getStyles());
		ret.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$
		ret.append("<p class=\"space\">"); //$NON-NLS-1$
		// The tuple link takes the first placeholder and the detail message the second, the same
		// order as in the constructor.
		ret.append(String.format( //
				Messages.getString("XBRLValidationExceptionInvalidTupleContentModelException"), //$NON-NLS-1$
				LinkableErrorMessageHelpers.getLinkForFact(getFactTuple(), null, keysForFactsProvider, 16,
						labelsProvider), message));
		ret.append("</p>"); //$NON-NLS-1$
		ret.append("</body></html>"); //$NON-NLS-1$
		return ret.toString();
	}
}
