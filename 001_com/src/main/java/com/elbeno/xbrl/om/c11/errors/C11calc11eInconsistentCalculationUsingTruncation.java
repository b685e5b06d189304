/*
 * Truncation counterpart of the rounding calculation report, with the same arguments and message
 * layout but its own inconsistency code and message key, so the two cases stay apart in reports.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.errors.FormatValuesHelper;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyWithContributors;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.List;

public class C11calc11eInconsistentCalculationUsingTruncation extends C11ValidationInconsistencyWithContributors {
    public C11calc11eInconsistentCalculationUsingTruncation(XBRLRoleType rol, XBRLFactNumeric total, C11ValueInterval computed, List<XBRLInconsistencyWithContributors.Contributor> contributors) {
      super(rol, total, computed,
            C11StaticInfo.C11InconsistencyMessage.inconsistentCalculationUsingTruncation, 
            String.format(Messages.getString("inconsistentCalculationUsingTruncation"),
                          rol.getFriendlyName(128,null),
                          total.getElementDefinition().getFriendlyName(16,null),
                          total.getContext().getFriendlyName(2048,null),
                          FormatValuesHelper.format(new C11ValueInterval(total),total.getContainer()),
                          FormatValuesHelper.format(computed, total.getContainer()),
                          getContributorsMessage(contributors)),
            contributors);
    }
}
