/*
 * Describes a numeric total fact whose reported value differs from a number accumulated from
 * weighted contributing facts under a role. The constructor formats a plain-text message from the
 * role, concept, context, both formatted values and the contributor summary, then stores the role,
 * total and accumulated value for later use. getLinkableMessage re-renders the same finding as an
 * HTML table with fact links, a context description, one row per contributor and a link that
 * offers to replace the reported value. getValidationReportData adds role, fact and
 * calculated-value entries to the base report map, and equals and hashCode extend the base
 * identity with the same three fields.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.TextTools;

import java.util.Collection;
import java.util.EnumMap;

import javax.xml.namespace.QName;

public class XBRLInconsistencyCalculationMismatch extends XBRLInconsistencyWithContributors implements LinkableErrorMessage {

    private XBRLRoleType            role            = null;
    private XBRLFactNumeric         factTotal       = null;
    private XBRLNumber              accumulated     = null;

    /**
     * The message is built inside the super call, before the fields are assigned, so it can only
     * use the parameters. Null labels providers are passed to every getFriendlyName call. The
     * role, the total fact and its context are dereferenced here, so a null for any of them throws
     * NullPointerException during construction.
     */
    public XBRLInconsistencyCalculationMismatch(XBRLRoleType role, XBRLFactNumeric factTotal, XBRLNumber accumulated, Collection<Contributor> contributors) {
        super( 600, String.format(Messages.getString( "XBRLInconsistencyCalculationMistmatch" ), role.getFriendlyName( 128, null ), factTotal.getElementDefinition().getFriendlyName( 16, null ), factTotal.getContext().getFriendlyName( 256, null ), FormatValuesHelper.format(factTotal.getNumericValue(), factTotal.getContainer()), FormatValuesHelper.format(accumulated, factTotal.getContainer()), getContributorsMessage(contributors) ), contributors);

        this.role = role;
        this.factTotal = factTotal;
        this.accumulated = accumulated;
    }

    public XBRLRoleType getRole() {
        return role;
    }

    public XBRLFactNumeric getFactTotal() {
        return factTotal;
    }

    public XBRLNumber getAccumulated() {
        return accumulated;
    }

    @Override
    public String getLinkableMessage(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {

        StringBuilder builder = new StringBuilder();

        //avoid a nullpointerexception below if the user changed the context
        if (getFactTotal().isDeleted()) {

            return Messages.getString("XBRLInconsistencyCalculationMistmatch.revalidate");
        }

        XBRLContext context = getFactTotal().getContext();
        if (context == null) {

            return Messages.getString("XBRLInconsistencyCalculationMistmatch.revalidate");
        }

        builder.append("<html><head>"); //$NON-NLS-1$
        builder.append(TextTools.getStyles());
        builder.append("</head><body link=\"#000080\" vlink=\"#000080\">"); //$NON-NLS-1$

        builder.append("<p class=\"space\">"); //$NON-NLS-1$
        // Unlike the constructor, the role heading here resolves its name through the supplied
        // labels provider.
        builder.append(String.format(Messages.getString("XBRLInconsistencyCalculationMistmatch.1"), getRole().getFriendlyName(128, labelsProvider))); //$NON-NLS-1$
        builder.append("<br/></p>"); //$NON-NLS-1$

        builder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>"); //$NON-NLS-1$

        // First row: a link to the total fact between two fixed phrases, then its reported value
        // formatted with the context's container.
        builder.append("<tr><td>"); //$NON-NLS-1$
        builder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>"); //$NON-NLS-1$
        builder.append("<tr><td align=\"left\">"); //$NON-NLS-1$
        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.2")); //$NON-NLS-1$
        builder.append(" "); //$NON-NLS-1$
        builder.append(LinkableErrorMessageHelpers.getLinkForFact(getFactTotal(), getRole(), keysProvider, 16, labelsProvider));
        builder.append(" "); //$NON-NLS-1$
        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.3")); //$NON-NLS-1$
        builder.append("</td>"); //$NON-NLS-1$
        builder.append("<td align=\"right\">"); //$NON-NLS-1$
        builder.append(FormatValuesHelper.format(getFactTotal().getNumericValue(),context.getContainer()));
        builder.append("</td></tr>"); //$NON-NLS-1$
        builder.append("</tbody></table>"); //$NON-NLS-1$
        builder.append("</td></tr>"); //$NON-NLS-1$

        // Second row describes the context: the period, then any dimensions, then two groups of
        // non-dimensional information.
        builder.append("<tr><td>"); //$NON-NLS-1$
        builder.append("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody>"); //$NON-NLS-1$
        builder.append("<tr><td>"); //$NON-NLS-1$

        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.6")); //$NON-NLS-1$
        builder.append(":<br/>"); //$NON-NLS-1$
        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.7")); //$NON-NLS-1$
        builder.append( ": " + context.getPeriod().getFriendlyName(2, labelsProvider) + "<br/>"); //$NON-NLS-1$ //$NON-NLS-2$

        // FContext combines the total's concept with its context and provides the dimension QNames
        // and their value fragments.
        FContext fContext = new FContext(getFactTotal().getElementDefinition(), context);

        if (!fContext.getDimensions().isEmpty()) {
            builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.8")); //$NON-NLS-1$
            builder.append(": <br/>"); //$NON-NLS-1$
            for (QName qDimension : fContext.getDimensions()) {
                builder.append("&nbsp;"); //$NON-NLS-1$
                // The dimension's display name comes from the concept that the container resolves
                // for its QName, cast to XMLFragment.
                builder.append(((XMLFragment) context.getContainer().getConcept(qDimension)).getFriendlyName(16, labelsProvider));
                builder.append(": "); //$NON-NLS-1$

                XMLFragment dimension = fContext.getDimension(qDimension);
                // An explicit dimension shows the friendly name of the member concept named by its
                // QName value. A typed dimension shows its first child element as text. Any other
                // fragment prints nothing, but the line break below is still written.
                if (FContext.isExplicitDimensionContainer(dimension)) {
                    QName q = dimension.getQNameValue();
                    builder.append(((XMLFragment) context.getContainer().getConcept(q)).getFriendlyName(16, labelsProvider));
                } else if (FContext.isTypedDimensionContainer(dimension)) {
                    builder.append(dimension.getElements().next().toString());
                }

                builder.append("<br/>"); //$NON-NLS-1$
            }
        }

        // getNonDimensionalInformation is called once to test for emptiness and again to iterate.
        // Each fragment is written through its toString without further formatting.
        if (!fContext.getNonDimensionalInformation(4).isEmpty()) {
            builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.9")); //$NON-NLS-1$
            builder.append(":"); //$NON-NLS-1$
            for (XMLFragment fragment : fContext.getNonDimensionalInformation(4)) {
                builder.append(fragment.toString());
                builder.append("<br/>"); //$NON-NLS-1$
            }
        }

        if (!fContext.getNonDimensionalInformation(3).isEmpty()) {
            builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.10")); //$NON-NLS-1$
            builder.append(":"); //$NON-NLS-1$
            for (XMLFragment fragment : fContext.getNonDimensionalInformation(3)) {
                builder.append(fragment.toString());
                builder.append("<br/>"); //$NON-NLS-1$
            }
        }

        builder.append("</td></tr>"); //$NON-NLS-1$
        builder.append("</tbody></table>"); //$NON-NLS-1$
        builder.append("</td></tr>"); //$NON-NLS-1$

        // Header row for the list of contributing facts.
        builder.append("<tr><td>"); //$NON-NLS-1$
        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.4")); //$NON-NLS-1$
        builder.append("</td></tr>"); //$NON-NLS-1$

        for (Contributor c : getContributors()) {

            XBRLFactItem fact = c.getFact();
            // Blank, dead and nil facts produce no row. The accumulated row further down is not
            // recomputed from the rows that are shown.
            if (fact.isBlank() || fact.isDead() || fact.isNil()) continue;

            builder.append("<tr><td><table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"left\">"); //$NON-NLS-1$

            // The sign and the magnitude are written separately: a weight of -1 prints "-", then
            // "(", the absolute weight, ") x " and the fact link. A weight of 0 gets "+".
            builder.append(c.getWeight() >= 0 ? "+" : "-"); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append("("); //$NON-NLS-1$
            builder.append( Math.abs(c.getWeight()) );
            builder.append(") x "); //$NON-NLS-1$
            builder.append(LinkableErrorMessageHelpers.getLinkForFact(c.getFact(), getRole(), keysProvider, 16, labelsProvider));

            builder.append("</td><td align=\"right\">"); //$NON-NLS-1$
            // Each contributor is cast to XBRLFactNumeric, and its value is formatted with the
            // total's context container, not the contributor's own.
            builder.append(FormatValuesHelper.format(((XBRLFactNumeric) fact).getNumericValue(), context.getContainer()));
            builder.append("</td></tr></tbody></table></td></tr>"); //$NON-NLS-1$
        }
        builder.append("<tr><td><table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"left\">"); //$NON-NLS-1$
        // Closing row: the accumulated value, formatted with the same container so it lines up
        // with the amounts above.
        builder.append(Messages.getString("XBRLInconsistencyCalculationMistmatch.5")); //$NON-NLS-1$
        builder.append("</td><td align=\"right\">"); //$NON-NLS-1$
        builder.append(FormatValuesHelper.format(getAccumulated(), context.getContainer()));
        builder.append("</td></tr></tbody></table></td></tr>"); //$NON-NLS-1$

        // propose to fix the error with replace and save
        builder.append("<tr><td><table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"left\">"); //$NON-NLS-1$
        builder.append(LinkableErrorMessageHelpers.getLinkForFixReplaceReportedValueWithCalculatedValue(getFactTotal(), getAccumulated(), keysProvider));
        builder.append("</td></tr></tbody></table></td></tr>"); //$NON-NLS-1$


        // Closes the outer table opened before the first row.
        builder.append("</tbody></table>"); //$NON-NLS-1$

        builder.append("</body></html>");//$NON-NLS-1$

        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((accumulated == null) ? 0 : accumulated.hashCode());
        result = prime * result + ((factTotal == null) ? 0 : factTotal.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        return result;
    }

    @SuppressWarnings("nls")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof XBRLInconsistencyCalculationMismatch)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        XBRLInconsistencyCalculationMismatch other = (XBRLInconsistencyCalculationMismatch) obj;
        if (accumulated == null) {
            if (other.accumulated != null) {
                return false;
            }
        } else if (!accumulated.equals(other.accumulated)) {
            return false;
        }
        if (factTotal == null) {
            if (other.factTotal != null) {
                return false;
            }
        } else if (!factTotal.equals(other.factTotal)) {
            return false;
        }
        if (role == null) {
            if (other.role != null) {
                return false;
            }
        } else if (!role.equals(other.role)) {
            return false;
        }
        return true;
    }

    @Override
    public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData ()
    {
        EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
        XBRLValidationReportTools.addRoleInfo(role, data);
        XBRLValidationReportTools.addFactInfo (getFactTotal(), data);
        data.put (XBRLValidationErrorReport.ErrorValueKey.CALCULATED_VALUE, accumulated.getValue().toString());
        return data;
    }

}
