/*
 * Exception reporting an item concept under the nonDecimalItemNode code. It names the item in the
 * message and, in the report data, by id as the principal concept.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport.ErrorValueKey;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.EnumMap;

public class C11calc11eNonDecimalItemNodeException extends C11ValidationException implements LinkableErrorMessage {

    /**
     * Serialized instances stay readable across builds as long as this value and the class's
     * serialized form stay unchanged.
     */
    private static final long serialVersionUID = -8376418832185070070L;
    
    /**
     * This field is package-visible and must be non-null, because the constructor reads its name
     * and getValidationReportData reads its id.
     */
    XBRLItem item;

    public C11calc11eNonDecimalItemNodeException(XBRLItem item) {
        super(C11StaticInfo.C11InconsistencyMessage.nonDecimalItemNode, 
            String.format(Messages.getString("nonDecimalItemNode"),item.getFriendlyName()));
        this.item=item;
    }

    
    @Override
    public EnumMap<ErrorValueKey, Object> getValidationReportData() {
        EnumMap<ErrorValueKey, Object> retval = super.getValidationReportData();
        retval.put(ErrorValueKey.PRINCIPAL_CONCEPT, item.getId());
        return retval;
    }

}
