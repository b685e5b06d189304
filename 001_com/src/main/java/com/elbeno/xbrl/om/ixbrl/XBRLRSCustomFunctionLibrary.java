package com.elbeno.xbrl.om.ixbrl;

import net.sf.saxon.functions.FunctionLibrary;

/**
 * Saxon function library that has access to an Inline XBRL processor.
 *
 */
public interface XBRLRSCustomFunctionLibrary extends FunctionLibrary {

	/**
	 * Typed to the 1.0 IXBRLProcessor class, so an IXBRL1_1Processor cannot be passed.
	 */
	public void setIXBRLProcessor(IXBRLProcessor ixp);

	public IXBRLProcessor getIXBRLProcessor();
}
