/*
 * Lists the uncovered dimensional aspects as Saxon QName values.
 */
package com.elbeno.xbrl.om.formula;

import java.util.Collection;

import net.sf.saxon.value.QNameValue;

public interface HasUncoveredDimensionalAspectsResolver {

	public Collection<QNameValue> getUncoveredDimensionalAspects ();
	
}
