/*
 * Has the same shape as the rounding-based duplicate report and carries the same inconsistency
 * code, disallowedDuplicateFacts, but takes its text from the truncation message key. The
 * principal fact's name and both intervals go into the message at construction, and the two facts
 * are kept for the report data.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.EnumMap;

public class C11calc11eDisallowedDuplicateFactsUsingTruncation extends C11ValidationInconsistency {

    private XBRLFact principalFact;
    private XBRLFact secondaryFact;
    
    public C11calc11eDisallowedDuplicateFactsUsingTruncation(XBRLFact principalFact, XBRLFact secondaryFact, C11ValueInterval principal, C11ValueInterval secondary) {
        super(C11StaticInfo.C11InconsistencyMessage.disallowedDuplicateFacts, 
              String.format(Messages.getString("disallowedDuplicateFactsUsingTruncation"),
                            principalFact.getFriendlyName(),principal.toString(),secondary.toString()));
    this.principalFact=principalFact;
    this.secondaryFact=secondaryFact;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        // Both facts go in under fixed keys, and any value the parent map already held under these
        // keys is replaced.
        retval.put(ErrorValueKey.PRINCIPAL_FACT,XBRLValidationReportTools.getFactItemId(principalFact));
        retval.put(ErrorValueKey.SECONDARY_FACT,XBRLValidationReportTools.getFactItemId(secondaryFact));
        return retval;
    }
}
