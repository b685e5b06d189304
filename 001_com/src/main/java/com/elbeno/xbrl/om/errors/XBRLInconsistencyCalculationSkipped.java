/*
 * Records that a calculation relating a total fact to two other facts under a role was skipped.
 * The constructor formats plain text naming the role and the three facts' concepts.
 * getLinkableMessage formats the same message key again, with links to the facts in place of the
 * concept names. equals and hashCode extend the base identity with all four stored values.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;

public class XBRLInconsistencyCalculationSkipped extends XBRLInconsistency implements LinkableErrorMessage {

    private XBRLRoleType role = null;
    private XBRLFactItem factTotal = null;
    private XBRLFactItem fact1 = null;
    private XBRLFactItem fact2 = null;

    public XBRLInconsistencyCalculationSkipped(XBRLRoleType role, XBRLFactItem factTotal, XBRLFactItem fact1, XBRLFactItem fact2) {
        // Concept names are resolved without a labels provider. The role and all three facts are
        // dereferenced, so a null for any of them throws NullPointerException here.
        super( 601, String.format(Messages.getString( "XBRLInconsistencyCalculationSkipped.0" ), role.getFriendlyName( 128, null ), factTotal.getElementDefinition().getFriendlyName( 16, null ), fact1.getElementDefinition().getFriendlyName( 16, null ), fact2.getElementDefinition().getFriendlyName( 16, null ) ));

        this.role = role;
        this.factTotal = factTotal;
        this.fact1 = fact1;
        this.fact2 = fact2;
    }

    @Override
    public String getLinkableMessage(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {

        StringBuilder builder = new StringBuilder();

        builder.append("<html><head>"); //$NON-NLS-1$
        builder.append(TextTools.getStyles());
        builder.append("</head><body link=#000080 vlink=#000080>"); //$NON-NLS-1$

        builder.append("<p class=\"space\">"); //$NON-NLS-1$
        // Only the role heading uses labelsProvider. The fact links use the three-argument helper,
        // which receives no labels provider.
        builder.append(String.format(Messages.getString( "XBRLInconsistencyCalculationSkipped.0" ), getRole().getFriendlyName( 128, labelsProvider ), LinkableErrorMessageHelpers.getLinkForFact( getFactTotal(), getRole(), keysProvider ), LinkableErrorMessageHelpers.getLinkForFact( getFact1(), getRole(), keysProvider ), LinkableErrorMessageHelpers.getLinkForFact( getFact2(), getRole(), keysProvider ) ));
        builder.append("</p>"); //$NON-NLS-1$

        builder.append("</body></html>");//$NON-NLS-1$

        return builder.toString();
    }

    /**
     * These getters are private and typed as XBRLFact, the type the link helper is given.
     */
    private XBRLFact getFact2() {

        return fact2;
    }

    private XBRLFact getFact1() {

        return fact1;
    }

    private XBRLFact getFactTotal() {

        return factTotal;
    }

    public XBRLRoleType getRole() {

        return role;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((fact1 == null) ? 0 : fact1.hashCode());
        result = prime * result + ((fact2 == null) ? 0 : fact2.hashCode());
        result = prime * result + ((factTotal == null) ? 0 : factTotal.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        return result;
    }

    @SuppressWarnings("nls")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof XBRLInconsistencyCalculationSkipped))
            return false;
        XBRLInconsistencyCalculationSkipped other = (XBRLInconsistencyCalculationSkipped) obj;
        if (fact1 == null) {
            if (other.fact1 != null)
                return false;
        } else if (!fact1.equals(other.fact1))
            return false;
        if (fact2 == null) {
            if (other.fact2 != null)
                return false;
        } else if (!fact2.equals(other.fact2))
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
