/*
 * Base for function libraries that hold a formula processor and pass it to each XFFunction as it
 * is bound, through prepareFunctionOnBind. Until setFormulaProcessor is called, bound functions
 * receive null.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLRSCustomFunctionLibraryAbstract;
import com.elbeno.xbrl.om.formula.functions.XFFunction;

public abstract class XBRLFPRSCustomFunctionLibraryAbstract extends XBRLRSCustomFunctionLibraryAbstract<XFFunction> implements XBRLRSCustomFunctionLibrary{

	private XBRLFormulaProcessor fp;

	@Override
	public XBRLFormulaProcessor getFormulaProcessor() {
		return fp;
	}

	@Override
	public void setFormulaProcessor(XBRLFormulaProcessor fp) {
		this.fp=fp;
	}

	@Override
	protected void prepareFunctionOnBind(XFFunction fn) {
		fn.setFormulaProcessor(getFormulaProcessor());
	}
}
