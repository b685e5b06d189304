/*
 * Publishes the support-function registry under a fixed namespace URI and "rsfcntl" prefix, so the
 * formula processor can resolve calls to these functions; lookups are delegated to
 * RSStandardFunction.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import net.sf.saxon.functions.StandardFunction;

public class RSFunctionLibrary extends XBRLFPRSCustomFunctionLibraryAbstract {

	private static final long serialVersionUID = 9089401318332314905L;

	public final static String RSFUNCTIONLIBRARYURI = "http://www.reportingstandard.com/FormulaProcessor/SupportFunctionslibrary";
	public final static String RSFUNCTIONLIBRARYPREFIX = "rsfcntl";
	
	public RSFunctionLibrary(XBRLFormulaProcessor processor) {
		this.setFormulaProcessor(processor);
	}
	
	/**
	 * Returns the namespace URI of this function library
	 */
	@Override
	public String getFunctionLibraryURI(){
		return RSFUNCTIONLIBRARYURI;
	}

	@Override
	public StandardFunction.Entry getFunction(String functionName, int arity){
		// The registry first tries the key "name#arity" and falls back to the plain local name, so
		// one entry can serve every arity in its declared range.
		return RSStandardFunction.getFunction(functionName, arity);
	}
	
	@Override
	public String getFunctionLibraryPrefix() {
		return RSFUNCTIONLIBRARYPREFIX;
	}		
	
}
