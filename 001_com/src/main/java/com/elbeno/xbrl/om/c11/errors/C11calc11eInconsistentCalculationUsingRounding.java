/*
 * Builds the message for a calculation whose reported total disagrees, under rounding, with the
 * value computed from its contributors. It then hands the role, total, computed interval and
 * contributors to the shared parent.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.c11.C11ValueInterval;
import com.elbeno.xbrl.om.errors.FormatValuesHelper;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyWithContributors;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.List;

public class C11calc11eInconsistentCalculationUsingRounding extends C11ValidationInconsistencyWithContributors {
    public C11calc11eInconsistentCalculationUsingRounding(XBRLRoleType rol, XBRLFactNumeric total, C11ValueInterval computed, List<XBRLInconsistencyWithContributors.Contributor> contributors) {
      super(rol, total, computed,
            C11StaticInfo.C11InconsistencyMessage.inconsistentCalculationUsingRounding, 
            String.format(Messages.getString("inconsistentCalculationUsingRounding"),
                          rol.getFriendlyName(128,null),
                          total.getElementDefinition().getFriendlyName(16,null),
                          total.getContext().getFriendlyName(2048,null),
                          FormatValuesHelper.format(new C11ValueInterval(total),total.getContainer()),
                          FormatValuesHelper.format(computed, total.getContainer()),
                          getContributorsMessage(contributors)),
            contributors);
    }
}
