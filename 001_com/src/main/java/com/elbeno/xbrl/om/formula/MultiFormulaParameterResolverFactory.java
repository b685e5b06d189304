/*
 * Resolver factory that also holds a list of factories. Creating installs one new
 * MultiFormulaParameterResolver on the given DTS; that resolver holds only its default empty
 * resolver.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;

import java.util.Vector;

public class MultiFormulaParameterResolverFactory 
extends 	Vector<HasCreateFormulaParameterResolver>
implements	HasCreateFormulaParameterResolver {

	private static final long serialVersionUID = 8537281820115591241L;

	@Override
	public void createAndRegisterFormulaParameterResolver(DTSContainer dts) {
		dts.installFormulaParameterResolver(	new MultiFormulaParameterResolver());
	}

}
