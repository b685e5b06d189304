/*
 * Records a disallowed-duplicate-facts inconsistency for two facts and the value intervals derived
 * from them. The constructor builds the message text from the principal fact's name and both
 * intervals. It keeps the two facts so that getValidationReportData can later add their item ids
 * to the report map.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.EnumMap;

public class C11calc11eDisallowedDuplicateFacts extends C11ValidationInconsistency {

    private XBRLFact principalFact;
    private XBRLFact secondaryFact;

    public C11calc11eDisallowedDuplicateFacts(XBRLFact principalFact, XBRLFact secondaryFact, C11ValueInterval principal, C11ValueInterval secondary) {
        super(C11StaticInfo.C11InconsistencyMessage.disallowedDuplicateFacts, 
              String.format(Messages.getString("disallowedDuplicateFacts"),
                            principalFact.getFriendlyName(),principal.toString(),secondary.toString()));
    // The intervals are used only for the message text and only the facts are kept, so the report
    // data carries ids, not values.
    this.principalFact=principalFact;
    this.secondaryFact=secondaryFact;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        retval.put(ErrorValueKey.PRINCIPAL_FACT,XBRLValidationReportTools.getFactItemId(principalFact));
        retval.put(ErrorValueKey.SECONDARY_FACT,XBRLValidationReportTools.getFactItemId(secondaryFact));
        return retval;
    }
}
