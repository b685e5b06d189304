/*
 * Lists the uncovered non-dimensional aspects as Saxon string values.
 */
package com.elbeno.xbrl.om.formula;

import java.util.Collection;

import net.sf.saxon.value.StringValue;

public interface HasUncoveredNonDimensionalAspectsResolver {

	public Collection<StringValue> getUncoveredNonDimensionalAspects ();
	
}
