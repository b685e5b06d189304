/*
 * Exposes the inline XBRL transformation functions under the ixt1 prefix and its transformation
 * namespace. Lookups by name and arity go to the static table in IXT1StandardFuncion, and each
 * function bound from it receives the processor passed to the constructor.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

public class IXT1FunctionLibrary extends XBRLRSCustomFunctionLibraryAbstract<IXFunction>
{
    public final static String RSFUNCTIONLIBRARYURI = "http://www.xbrl.org/inlineXBRL/transformation/2010-04-20";
    public final static String RSFUNCTIONLIBRARYPREFIX = "ixt1";
    
	private IIXBRLProcessor ix = null;
	
	public IXT1FunctionLibrary( IIXBRLProcessor inLine )
	{
		ix = inLine;
	}

	@Override
	public String getFunctionLibraryURI() 
	{
		return RSFUNCTIONLIBRARYURI;
	}

	@Override
	public String getFunctionLibraryPrefix() {
		return RSFUNCTIONLIBRARYPREFIX;
	}


   @Override
    public StandardFunction.Entry getFunction( String name, int arity ) 
    {
    	return IXT1StandardFuncion.getFunction( name, arity );
    }
    
    @Override
    protected void prepareFunctionOnBind( IXFunction fun) {
		// Every bound function gets the same processor, which is null if none was given.
		fun.setIXBRLProcessor( ix );
	}

}
