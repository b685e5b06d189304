/*
 * Reports a comparison between a numeric total fact and a calculated number. The message shows the
 * total's real or inferred precision alongside both values. The constructor builds plain text from
 * the role, concept, context id, reported value, precision and calculated value.
 * getLinkableMessage builds an HTML paragraph with a link to the fact and appends the weighted
 * contributors inline. equals and hashCode add the role, total and calculated value to the base
 * identity.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;

import java.util.Collection;

public class XBRLInconsistencyComparingWithZeroPrecisionZero extends XBRLInconsistencyWithContributors implements LinkableErrorMessage {

    private XBRLRoleType role = null;
    private XBRLFactNumeric factTotal = null;
    private XBRLNumber calculated = null;

    public XBRLInconsistencyComparingWithZeroPrecisionZero(XBRLRoleType role, XBRLFactNumeric factTotal, XBRLNumber calculated, Collection<Contributor> contributors) {
        // The context id is trimmed and its first word lowered so that it reads mid-sentence.
        // Precision is taken real or inferred and passed through parseExactitudeValue before
        // formatting.
        super( 602, String.format(Messages.getString( "XBRLInconsistencyComparisonWithZeroPrecisionZero.0" ), role.getFriendlyName( 128, null ), factTotal.getElementDefinition().getFriendlyName( 16, null ), TextTools.lowerFirstWord(factTotal.getContext().getFriendlyNameOnlyId().trim()), factTotal.getNumericValue().getFinancialString(), XBRLFactNumeric.parseExactitudeValue(factTotal.getPrecisionRealOrInferred()), calculated.getFinancialString()), contributors);

        this.role = role;
        this.factTotal = factTotal;
        this.calculated = calculated;
    }

    public XBRLRoleType getRole() {
        return role;
    }

    public XBRLFactNumeric getFactTotal() {
        return factTotal;
    }

    public XBRLNumber getCalculated() {
        return calculated;
    }

    @Override
    public String getLinkableMessage(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {

        StringBuilder builder = new StringBuilder();

        builder.append("<html><head>"); //$NON-NLS-1$
        builder.append(TextTools.getStyles());
        builder.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$

        builder.append("<p class=\"space\">"); //$NON-NLS-1$
        builder.append(String.format(Messages.getString( "XBRLInconsistencyComparisonWithZeroPrecisionZero.2" ), getRole().getFriendlyName( 128, labelsProvider ), LinkableErrorMessageHelpers.getLinkForFact( getFactTotal(), getRole(), keysProvider ), getFactTotal().getNumericValue().getFinancialString(), XBRLFactNumeric.parseExactitudeValue(getFactTotal().getPrecisionRealOrInferred()), getCalculated().getFinancialString()));

        // The introducing phrase is written only before the first contributor, and later
        // contributors are separated by ", ". With no contributors the paragraph ends right after
        // the formatted message. For weights 1 and -1 the output reads: phrase, "+(1) x " and the
        // first link, then ", -(1) x " and the second link.
        boolean first = true;
        for (Contributor c : getContributors()) {

            if (first) {
                builder.append(" "); //$NON-NLS-1$
                builder.append(Messages.getString("XBRLInconsistencyComparisonWithZeroPrecisionZero.1")); //$NON-NLS-1$
                builder.append(" "); //$NON-NLS-1$
                first = false;
            }
            else builder.append(", "); //$NON-NLS-1$

            builder.append(c.getWeight() >= 0 ? "+" : "-"); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append("("); //$NON-NLS-1$
            builder.append( Math.abs(c.getWeight()) );
            builder.append(") x "); //$NON-NLS-1$
            builder.append(LinkableErrorMessageHelpers.getLinkForFact(c.getFact(), getRole(), keysProvider));

            // The value is appended directly after the link, with no separator. A contributor
            // whose numeric value is null shows only its link.
            XBRLNumber n = ((XBRLFactNumeric)c.getFact()).getNumericValue();
            if (n != null) builder.append(n.getFinancialString());
        }

        builder.append("</p>"); //$NON-NLS-1$

        builder.append("</body></html>");//$NON-NLS-1$

        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((calculated == null) ? 0 : calculated.hashCode());
        result = prime * result + ((factTotal == null) ? 0 : factTotal.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof XBRLInconsistencyComparingWithZeroPrecisionZero))
            return false;
        XBRLInconsistencyComparingWithZeroPrecisionZero other =
                (XBRLInconsistencyComparingWithZeroPrecisionZero) obj;
        if (calculated == null) {
            if (other.calculated != null)
                return false;
        } else if (!calculated.equals(other.calculated))
            return false;
        if (factTotal == null) {
            if (other.factTotal != null)
                return false;
        } else if (!factTotal.equals(other.factTotal))
            return false;
        if (role == null) {
            if (other.role != null)
                return false;
        } else if (!role.equals(other.role))
            return false;
        return true;
    }


}
