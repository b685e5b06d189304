/*
 * Registers the math function library with the formula processor under the prefix xfm and its
 * namespace URI. Each lookup by name and arity is handed to XFMStandardFunction.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import net.sf.saxon.functions.StandardFunction;

public class XFMFunctionLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {

	private static final long serialVersionUID = 6321219342602766409L;

    /**
     * The processor is stored through the base class setter during construction, before any
     * function lookup.
     */
    public XFMFunctionLibrary(XBRLFormulaProcessor xbrlfp) {
    	setFormulaProcessor(xbrlfp);
    }
    
	@Override
	public String getFunctionLibraryURI() {
		return("http://www.xbrl.org/2008/function/math");
	}

	@Override
	public StandardFunction.Entry getFunction(String lname, int arity) {
		return(XFMStandardFunction.getFunction(lname, arity));
	}

	@Override
	public String getFunctionLibraryPrefix() {
		return "xfm";
	}
}
