/*
 * Saxon function library that also carries the formula processor its functions should use, through
 * a setter and getter pair.
 */
package com.elbeno.xbrl.om.formula;

import net.sf.saxon.functions.FunctionLibrary;

public interface XBRLRSCustomFunctionLibrary extends FunctionLibrary {

    void setFormulaProcessor(XBRLFormulaProcessor fp);

    XBRLFormulaProcessor getFormulaProcessor();
}
