/*
 * Flags a numeric fact by name. The linkable version reuses the same message key, with a link to
 * the fact whose first word is lowered so it fits inside the sentence. A null role is passed to
 * the link helper, so the link is built without any role.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.util.TextTools;

public class XBRLInconsistencyRoundToPrecision0 extends XBRLInconsistency implements LinkableErrorMessage {

    private XBRLFactNumeric fact;

    public XBRLInconsistencyRoundToPrecision0(XBRLFactNumeric fact) {
        super(630, String.format(Messages.getString( "XBRLInconsistencyRoundToPrecision0" ), fact.getFriendlyName() ) );

        this.fact = fact;
    }

    public XBRLFactNumeric getFact() {
        return fact;
    }

    @Override
    public String getLinkableMessage(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {

        StringBuilder builder = new StringBuilder();

        builder.append("<html><head>"); //$NON-NLS-1$
        builder.append(TextTools.getStyles());
        builder.append("</head>"); //$NON-NLS-1$
        builder.append("<body link=#000080 vlink=#000080>"); //$NON-NLS-1$

        builder.append("<p class=\"space\">"); //$NON-NLS-1$
        builder.append(String.format(Messages.getString( "XBRLInconsistencyRoundToPrecision0" ), TextTools.lowerFirstWord(LinkableErrorMessageHelpers.getLinkForFact( getFact(), null, keysProvider, 16, labelsProvider ))));
        builder.append("</p>"); //$NON-NLS-1$

        builder.append("</body></html>");//$NON-NLS-1$

        return builder.toString();
    }
}
