/*
 * Registers the xfi function library with the formula processor. It reports the instance-function
 * namespace and the xfi prefix, and resolves names and arities through XFIStandardFunction, the
 * same table makeSystemFunction tries first.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.XBRLFPRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import net.sf.saxon.functions.StandardFunction;

public class XFIFunctionLibrary
  extends XBRLFPRSCustomFunctionLibraryAbstract
{
  private static final long serialVersionUID = 688276902162293430L;
  
  public XFIFunctionLibrary(XBRLFormulaProcessor xfp)
  {
    setFormulaProcessor(xfp);
  }
  
  public String getFunctionLibraryURI()
  {
    return "http://www.xbrl.org/2008/function/instance";
  }
  
  public StandardFunction.Entry getFunction(String functionName, int arity)
  {
    return XFIStandardFunction.getFunction(functionName, arity);
  }
  
  public String getFunctionLibraryPrefix()
  {
    return "xfi";
  }
}
