/*
 * Reports a calculation relationship found more than once, naming it by its source and target
 * concepts. The relationship itself is kept so that the shared helper can fill the report map with
 * its details.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

import java.util.EnumMap;

public class C11calc11eDuplicateCalculationRelationships extends C11ValidationInconsistency {

    private XBRLRelationship rel;

    public C11calc11eDuplicateCalculationRelationships(XBRLRelationship rel) {
        // Both ends are read here, so a relationship with a null source or target fails with
        // NullPointerException during construction.
        super(C11StaticInfo.C11InconsistencyMessage.duplicateCalculationRelationships, 
              String.format(Messages.getString("duplicateCalculationRelationships"),
                            rel.getFrom().getFriendlyName(),rel.getTo().getFriendlyName()));
    this.rel=rel;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        XBRLValidationReportTools.addRelationshipInfo(rel, retval);
        return retval;
    }
}
