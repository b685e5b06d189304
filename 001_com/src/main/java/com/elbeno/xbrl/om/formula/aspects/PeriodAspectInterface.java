package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

/**
 * <p>PeriodAspectInterface</p>
 *
 */
public interface PeriodAspectInterface {

    /**
     * Takes parent Item to check if we use its type or the type override by form rules
     * @param parent Parent Item
     * @return Period Type
     */
    public XBRLItem.PeriodType getPeriodType(XBRLItem parent) ; 

    /**
     * Returns the relevant period
     * @return period for this rule
     * @throws XFValidationException 
     */
    public XBRLPeriod getPeriod() throws XFValidationException ;
}
