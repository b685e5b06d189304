/*
 * Returns an XDM value for an uncovered aspect, given a second rulesFrom aspect, and reports
 * whether filtering is implicit.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import net.sf.saxon.s9api.XdmValue;

public interface HasUncoveredAspectValueResolver {

	public XdmValue getUncoveredAspectValue (Aspect aspect, Aspect rulesFrom) throws XFValidationException;
	
	public boolean isImplicitFilter ();
	
}
