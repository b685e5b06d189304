/*
 * Exposes the inline transformation functions under a fixed namespace URI and prefix. Lookups by
 * name and arity are delegated to a static table, and every function being bound receives the
 * processor given at construction.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

public class IXT4FunctionLibrary  extends XBRLRSCustomFunctionLibraryAbstract<IXFunction>  {

	public static final String RSFUNCTIONLIBRARYURI="http://www.xbrl.org/inlineXBRL/transformation/2020-02-12";
	public static final String RSFUNCTIONLIBRARYPREFIX="ixt4";
	private IIXBRLProcessor ix;

	public IXT4FunctionLibrary(IIXBRLProcessor ix) {
		super();
		this.ix = ix;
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
	public StandardFunction.Entry getFunction(String name, int arity){
        return IXT4StandardFuncion.getFunction(name, arity);
    }
	
	@Override
	protected void prepareFunctionOnBind(IXFunction function) {
		function.setIXBRLProcessor(this.ix);
		
	}
	
	
}
