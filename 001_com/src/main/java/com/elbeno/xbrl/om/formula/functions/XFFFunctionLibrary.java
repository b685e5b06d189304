/*
 * Exposes the xff function library to a formula processor: it binds the library to the given
 * processor and answers lookups under its namespace URI and "xff" prefix. Name and arity
 * resolution is delegated to the static table in XFFStandardFunction.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import net.sf.saxon.functions.StandardFunction;

public class XFFFunctionLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {
    
    private static final long serialVersionUID = 6321219342602766409L;

    public XFFFunctionLibrary(XBRLFormulaProcessor formulaProcessor) {
        setFormulaProcessor(formulaProcessor);
    }

    @Override
    public String getFunctionLibraryURI() {
        return "http://www.xbrl.org/2010/function/formula";
    }

	@Override
	public StandardFunction.Entry getFunction(String localName, int arity) {
		return XFFStandardFunction.getFunction(localName, arity);
	}

    @Override
    public String getFunctionLibraryPrefix() {
        return "xff";
    }   
}
