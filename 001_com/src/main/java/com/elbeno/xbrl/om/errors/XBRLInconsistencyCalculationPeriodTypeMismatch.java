/*
 * Describes a relationship by the period types of its two endpoints. The message gives the role
 * URI of the relationship's parent, then each endpoint's friendly name and localized period type.
 * The relationship is kept so that getValidationReportData can add its details to the base report
 * map.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.EnumMap;

public class XBRLInconsistencyCalculationPeriodTypeMismatch extends XBRLInconsistency {

    private XBRLRelationship rel;
    public XBRLInconsistencyCalculationPeriodTypeMismatch(XBRLRelationship rel) {
        // Both endpoints are cast to XBRLItem to read their period types, so an endpoint of any
        // other type throws ClassCastException during construction.
        super(603,
                String.format(Messages.getString( "XBRLInconsistencyCalculationPeriodMismatch" ), //$NON-NLS-1$
                        rel.getParentXBRL().getRoleType().getRoleAndArcroleURI(),
                        rel.getFrom().getFriendlyName(),
                        XBRLPeriod.getLocalizedPeriodType(((XBRLItem)rel.getFrom()).getPeriodType()),
                        rel.getTo().getFriendlyName(),
                        XBRLPeriod.getLocalizedPeriodType(((XBRLItem)rel.getTo()).getPeriodType())
                )
        );

        this.rel = rel;

    }

    @Override
    public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData ()
    {
        EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
        XBRLValidationReportTools.addRelationshipInfo(rel, data);
        return data;
    }
}
