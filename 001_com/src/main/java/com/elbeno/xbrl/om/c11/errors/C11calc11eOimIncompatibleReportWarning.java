/*
 * Warning under the oimIncompatibleReportWarning code that wraps the OIMException behind it. Its
 * message carries only the extra text passed in. Its report data merges the wrapped exception's
 * entries over its own.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.oim.errors.OIMException;

import java.util.EnumMap;
import java.util.Map;

public class C11calc11eOimIncompatibleReportWarning extends C11ValidationInconsistency {

    private OIMException originalException;

    public C11calc11eOimIncompatibleReportWarning(String additionalMessage, OIMException originalException) {
        super(C11StaticInfo.C11InconsistencyMessage.oimIncompatibleReportWarning,
              String.format(Messages.getString("oimIncompatibleReportWarning"),
                            additionalMessage));
        this.originalException = originalException;
    }

    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        final EnumMap<ErrorValueKey, Object> originalRetval = originalException.getValidationReportData();
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        // The wrapped exception's entries are copied after the parent's, so where both define a
        // key the wrapped value wins. A null wrapped exception fails here, not in the constructor.
        for (Map.Entry<ErrorValueKey, Object> entry : originalRetval.entrySet()) {
            retval.put(entry.getKey(), entry.getValue());
        }
        return retval;
    }
}
