/*
 * Raises tooManyCFIRelationships for a formula resource that takes part in more than one
 * function-implementation relationship. An int direction code chooses the wording of the message.
 */
package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;

import javax.xml.namespace.QName;

public class XFxbrlcfieTooManyCFIRelationships extends XFValidationException {

	private static final long serialVersionUID = -2314055886904369637L;

	/**
	 * Direction codes read by the constructor to pick the word in the message.
	 */
	static final public int Target = 0;
	static final public int Source = 1;
	
	public XFxbrlcfieTooManyCFIRelationships(XBRLFormulaResource resource, int direction) {
		// Direction 0 gives "target" and 1 gives "source". Any other value gives "source or
		// target", so an unexpected code still yields a readable message.
		super(new QName(XBRLCFIE, "tooManyCFIRelationships", XBRLCFIEPFX), "function implementation "+XBRLResource.getResourceIdentifier(resource)+" is the "+(direction == Target ? "target" : (direction == Source ? "source" : "source or target"))+" of more than one function-implementation relationship." );
	}

}
