/*
 * Exposes the rstable XPath functions to Saxon under a fixed namespace URI and the prefix t,
 * resolving each name and arity through the RSTableStandardFunction registry. Functions bound from
 * it receive the RSTableProcessor passed at construction.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;

import net.sf.saxon.functions.StandardFunction;

public class RSTableFunctionLibrary extends XBRLRSCustomFunctionLibraryAbstract<RSTableFunction>
{
	public final static String RSTABLEFUNCTIONLIBRARYNAMESPACE = "http://reportingstandard.com/2017/RSTableFunctions";
	public final static String RSTABLEFUNCTIONLIBRARYPREFIX = "t";

	private RSTableProcessor proc = null;

	public RSTableFunctionLibrary(RSTableProcessor proc)
	{
		this.proc = proc;
	}

	@Override
	public String getFunctionLibraryURI()
	{
		return RSTABLEFUNCTIONLIBRARYNAMESPACE;
	}

	@Override
	public String getFunctionLibraryPrefix()
	{
		return RSTABLEFUNCTIONLIBRARYPREFIX;
	}

	@Override
	public StandardFunction.Entry getFunction(String localName, int arity) {
		return RSTableStandardFunction.getFunction(localName, arity);
	}

	@Override
	protected void prepareFunctionOnBind(RSTableFunction saxonFunction)
	{
		// Gives each bound function the processor whose evaluation state it reads at run time.
		saxonFunction.setRSTableProcessor(proc);
	}

}
