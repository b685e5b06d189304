/*
 * Reports a fact flagged for excess digits, naming the fact in the message and adding its item id
 * to the report data as the principal fact.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.EnumMap;

public class C11calc11eExcessDigits extends C11ValidationInconsistency {

    private XBRLFact fact;

    public C11calc11eExcessDigits(XBRLFact fact) {
        super(C11StaticInfo.C11InconsistencyMessage.excessDigits,
              String.format(Messages.getString("excessDigits"),
                            fact.getFriendlyName()));
        // The fact is kept after the message is built so that getValidationReportData can resolve
        // its id at report time rather than at construction.
        this.fact=fact;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        retval.put(ErrorValueKey.PRINCIPAL_FACT, XBRLValidationReportTools.getFactItemId(this.fact));
        return retval;
    }
}
