/*
 * Exposes the ixt3 transformation functions: lookup by name and arity goes to IXT3StandardFuncion,
 * and each IXFunction bound from this library is given the processor passed to the constructor.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

/**
 * <pre>
 * Function library for the inline XBRL transformations in the namespace
 * http://www.xbrl.org/inlineXBRL/transformation/2015-02-26 (prefix ixt3).
 * </pre>
 * 
 */
public class IXT3FunctionLibrary extends XBRLRSCustomFunctionLibraryAbstract<IXFunction> {
	
	public static final String RSFUNCTIONLIBRARYURI = "http://www.xbrl.org/inlineXBRL/transformation/2015-02-26";
	public static final String RSFUNCTIONLIBRARYPREFIX = "ixt3";
	
	/**
	 * Set once in the constructor and passed to each function in prepareFunctionOnBind.
	 */
	private IIXBRLProcessor ix;
	
	public IXT3FunctionLibrary(IIXBRLProcessor xbel) {
		this.ix = xbel;
	}
	
	@Override 
	public String getFunctionLibraryURI() {
		return RSFUNCTIONLIBRARYURI;
	}
	
	@Override 
	public String getFunctionLibraryPrefix() {
		return RSFUNCTIONLIBRARYPREFIX;
	}

	@Override
	public StandardFunction.Entry getFunction(String name, int arity) {
		// Returns whatever the ixt3 table holds for this name and arity; this class adds no
		// entries of its own.
		return IXT3StandardFuncion.getFunction(name, arity);
	}

	@Override
	protected void prepareFunctionOnBind(IXFunction sf) {
		sf.setIXBRLProcessor(ix);
	}


}
