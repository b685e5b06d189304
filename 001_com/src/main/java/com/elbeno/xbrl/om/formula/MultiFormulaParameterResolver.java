/*
 * Chains parameter resolvers in list order and answers each query from the first child that claims
 * a value for the name. The constructor adds a HasNothingParamemetersResolver, which never claims
 * one, so a new chain resolves nothing until further resolvers are added.
 */
package com.elbeno.xbrl.om.formula;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmAtomicValue;

public class MultiFormulaParameterResolver
extends						LinkedList<XBRLFormulaParametersResolver>
implements					XBRLFormulaParametersResolver {

	private static final long serialVersionUID = -6542102567573771180L;

	/**
	 * Build a new resolver chain holding only a resolver with no parameter value
	 */
	public MultiFormulaParameterResolver () {
		add(new HasNothingParamemetersResolver());
	}

	@Override
	public QName getParameterDataType(QName parameterName) {
		for (XBRLFormulaParametersResolver child : this) {
			// Passes null for type and param when asking for a data type, so each child's
			// hasValueForParameter must accept nulls.
			if (child.hasValueForParameter(parameterName, null, null))
				return child.getParameterDataType(parameterName);
		}
		return null;
	}

	@Override
	public XdmAtomicValue getParameterValue(QName parameterName, Processor processor, QName type, XBRLVariableParameter param) {
		for (XBRLFormulaParametersResolver child : this) {
			if (child.hasValueForParameter(parameterName, type, param))
				return child.getParameterValue(parameterName, processor, type, param);
		}
		// Null when no child claims the parameter.
		return null;
	}

	@Override
	public boolean hasValueForParameter(QName parameterName, QName type, XBRLVariableParameter param) {
		for (XBRLFormulaParametersResolver factory : this) {
			if (factory.hasValueForParameter(parameterName, type, param))
				return true;
		}
		return false;
	}
	
}
