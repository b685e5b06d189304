/*
 * Contract for entity-identifier aspect rules: supply the entity, the source QName, and the last
 * evaluated context, which resetLastEvaluated resets.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;

import javax.xml.namespace.QName;

public interface EntityIdentifierAspectInterface {
	
	public XBRLEntity getEntity() throws XFValidationException;
	public QName getSource();
	public void resetLastEvaluated();
	public XBRLContext getLastEvaluatedContext();

}
