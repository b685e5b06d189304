/*
 * Lets callers look up formula parameter values by name: whether a value exists, which data type
 * is declared, and an atomic value built with a Saxon processor for an expected type.
 */
package com.elbeno.xbrl.om.formula;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmAtomicValue;

public interface XBRLFormulaParametersResolver {
	XdmAtomicValue getParameterValue(QName parameterNCNameOrQName,Processor aProc, QName expectedType, XBRLVariableParameter parameter);
	QName getParameterDataType(QName param);
	public boolean hasValueForParameter(QName parameterNCNameOrQName, QName parameterQName, final XBRLVariableParameter param);
}
