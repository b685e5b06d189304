/*
 * Exposes the inline XBRL validation functions to Saxon as a custom library under a fixed
 * namespace URI and prefix. Lookups by name and arity go to the static table in
 * IXVStandardFuncion. Each function bound from that table is handed the processor given at
 * construction, so it can evaluate against that processor.
 */
package com.elbeno.xbrl.om.ixbrl.ixv;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.IXFunction;

import net.sf.saxon.functions.StandardFunction;

public class IXVFunctionLibrary extends XBRLRSCustomFunctionLibraryAbstract<IXFunction>
{
  public static final String RSFUNCTIONLIBRARYURI = "http://reportingstandard.com/ixbrl/validation";
  public static final String RSFUNCTIONLIBRARYPREFIX = "rs_ixv"; //$NON-NLS-1$
  private IIXBRLProcessor ix;
  
  public IXVFunctionLibrary(IIXBRLProcessor ixbrlProcessor)
  {
    this.ix = ixbrlProcessor;
  }

  @Override
  public String getFunctionLibraryURI()
  {
    return RSFUNCTIONLIBRARYURI;
  }

  @Override
  public String getFunctionLibraryPrefix()
  {
    return RSFUNCTIONLIBRARYPREFIX;
  }

  @Override
  public StandardFunction.Entry getFunction(String localName, int arity)
  {
    return IXVStandardFuncion.getFunction(localName, arity);
  }

  @Override
  protected void prepareFunctionOnBind(IXFunction function)
  {
    function.setIXBRLProcessor(ix);
  }

}
