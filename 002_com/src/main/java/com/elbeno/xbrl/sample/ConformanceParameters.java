/*
 * Formula parameter resolver whose values are loaded once, in the constructor, by handing an
 * XdmValue to the inherited hashtable-based loadFromValue; lookups are left to the inherited
 * resolver.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.formula.HashtableBasedParameterResolver;
import com.elbeno.xbrl.om.formula.XBRLFormulaParametersResolver;

import net.sf.saxon.s9api.XdmValue;

public class ConformanceParameters extends HashtableBasedParameterResolver implements XBRLFormulaParametersResolver, HasCreateFormulaParameterResolver {

	public ConformanceParameters(final XdmValue val) {
		this.loadFromValue(val);
	}

	public void createAndRegisterFormulaParameterResolver(final DTSContainer dts) {
		throw new RuntimeException("Unimplemented functionality");
	}

}
