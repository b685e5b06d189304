/*
 * Contract for aspect tests: decide whether two nodes match in one aspect, and reset any held
 * state with clear.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import net.sf.saxon.om.NodeInfo;

public interface XFAspectTestInterface {
	boolean equivalentValues(NodeInfo ni1, NodeInfo ni2) throws XFValidationException;
	void clear();
}
