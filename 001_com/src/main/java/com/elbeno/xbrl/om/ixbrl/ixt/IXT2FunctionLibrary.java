/*
 * Exposes the IXT2 transformation functions to XPath under this library's namespace URI and the
 * "ixt2" prefix. Function lookup is delegated to the static table in IXT2StandardFuncion, and the
 * processor given to the constructor is handed to each function bound through this library.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

public class IXT2FunctionLibrary extends
		XBRLRSCustomFunctionLibraryAbstract<IXFunction> {

	public static final String RSFUNCTIONLIBRARYURI = "http://www.xbrl.org/inlineXBRL/transformation/2011-07-31";
	public static final String RSFUNCTIONLIBRARYPREFIX = "ixt2";

	private IIXBRLProcessor ix;

	public IXT2FunctionLibrary(IIXBRLProcessor ix) {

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
	public StandardFunction.Entry getFunction(String localName, int arity) {

		return IXT2StandardFuncion.getFunction(localName, arity);

	}

	/**
	 * Hook through which each bound IXFunction receives the processor held by this library.
	 */
	@Override
	protected void prepareFunctionOnBind(IXFunction object) {

		object.setIXBRLProcessor(this.ix);

	}

}
