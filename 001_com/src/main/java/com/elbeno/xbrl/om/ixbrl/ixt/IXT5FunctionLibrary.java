/*
 * Exposes a Saxon function library under a fixed namespace and prefix. It resolves function
 * entries by local name and arity, and it hands each bound function the inline XBRL processor
 * given at construction.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

public class IXT5FunctionLibrary extends XBRLRSCustomFunctionLibraryAbstract<IXFunction> {

    public static final String RSFUNCTIONLIBRARYURI    = "http://www.xbrl.org/inlineXBRL/transformation/2022-02-16";
    public static final String RSFUNCTIONLIBRARYPREFIX = "ixt5";

    /**
     * Shared by every function this library binds, so all of them work against the same processor.
     */
    private IIXBRLProcessor ix;
    public IXT5FunctionLibrary(IIXBRLProcessor ix) { this.ix = ix; }

    @Override
    public String getFunctionLibraryURI() { return RSFUNCTIONLIBRARYURI; }
    @Override
    public String getFunctionLibraryPrefix() { return RSFUNCTIONLIBRARYPREFIX; }

    @Override
    public StandardFunction.Entry getFunction(String localName, int arity) {
        // Lookup by name and arity is delegated in full to IXT5StandardFuncion.
        return  IXT5StandardFuncion.getFunction(localName, arity);
    }

    @Override
    protected void prepareFunctionOnBind(IXFunction func) {
        // Runs as each function is bound, before it is evaluated, giving it access to the
        // processor.
        func.setIXBRLProcessor(ix);
    }

}
