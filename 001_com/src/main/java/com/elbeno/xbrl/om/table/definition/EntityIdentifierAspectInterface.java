/*
 * Aspect whose value is an XBRL entity: getEntity yields the entity for a given structural table
 * and may fail with a formula validation exception, and resetNode is the reset hook.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

public interface EntityIdentifierAspectInterface extends Aspect<XBRLEntity> {

    public XBRLEntity getEntity(XBRLStructuralTable table)
	    throws XFValidationException;

    /**
     * Reset the node
     * 
     */
    public void resetNode();

}
