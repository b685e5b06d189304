/*
 * Parameter resolver that holds no parameters. hasValueForParameter always returns false, so
 * MultiFormulaParameterResolver never asks it for anything. Called directly, it still answers
 * xs:anyType and the atomic string "1".
 */
package com.elbeno.xbrl.om.formula;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmAtomicValue;

public class HasNothingParamemetersResolver 
	implements					XBRLFormulaParametersResolver {

	@Override
	public QName getParameterDataType(QName parameterName) {
		return new QName("http://www.w3.org/2001/XMLSchema","anyType");
	}

	@Override
	public XdmAtomicValue getParameterValue(QName parameterName, Processor processor,
			QName type, XBRLVariableParameter param) {
		return new XdmAtomicValue("1");
	}

	@Override
	public boolean hasValueForParameter(QName parameterName, QName type, XBRLVariableParameter param) {
		return false;
	}

}
