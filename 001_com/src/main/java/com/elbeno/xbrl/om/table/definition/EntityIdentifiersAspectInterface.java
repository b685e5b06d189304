/*
 * Entity identifier aspect whose members come as an indexed array, sized as getMembersCount
 * reports.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.table.structural.Aspect;

public interface EntityIdentifiersAspectInterface extends Aspect<XBRLEntity>, MutableAspectValue {

	public XBRLEntity[] getEntities() throws XFValidationException;
	
	public int getMembersCount();
}
