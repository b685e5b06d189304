/*
 * Raises missingCFIRelationship for a custom function implementation that is not the target of a
 * function-implementation relationship. An int reason code chooses whether extra text is appended.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.functions.custom.XBRLCustomFunctionImplementation;

import javax.xml.namespace.QName;

public class XFxbrlcfieMissingCFIRelationship extends XFValidationException {
	
	private static final long serialVersionUID = 510734994049171740L;

	/**
	 * Reason codes read by the constructor: Regular adds nothing after the colon, and any other
	 * value adds the arc role text.
	 */
	static final public int Regular = 0;
	static final public int ArcroleTypeNotDeclared = 1;

	public XFxbrlcfieMissingCFIRelationship(XBRLCustomFunctionImplementation cfi, int reason) {
		// With reason 0 the message ends in ": " followed by an empty string. With reason 1 it
		// ends in ": Arc role type not added to the DTS".
		super(new QName(XBRLCFIE, "missingCFIRelationship", XBRLCFIEPFX), "function implementation "+XBRLResource.getResourceIdentifier(cfi)+" is not the target of a function-implementation relationship:"+" "+
				(reason==Regular ? "" : "Arc role type not added to the DTS") );
	}

}
