/*
 * Warning for a tuple found in the report, identified only by its id string.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;

import java.util.EnumMap;

public class C11calc11eTuplesInReportWarning extends C11ValidationInconsistency {

    private String tupleId;

    public C11calc11eTuplesInReportWarning(String tupleId) {
        super(C11StaticInfo.C11InconsistencyMessage.tuplesInReportWarning,
              String.format(Messages.getString("tuplesInReportWarning"),
                            tupleId));
        this.tupleId = tupleId;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        // The raw tuple id goes under the principal fact key as it is, without the report-tools
        // lookup that the other fact reports use.
        retval.put(ErrorValueKey.PRINCIPAL_FACT, tupleId);
        return retval;
    }
}
