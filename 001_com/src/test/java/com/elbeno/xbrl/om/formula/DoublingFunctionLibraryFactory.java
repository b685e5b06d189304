package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLLibraryFactory;

/**
 * Test factory of {@link DoublingFunctionLibrary}, named in the test classpath's processors manifest.
 */
public class DoublingFunctionLibraryFactory implements XBRLLibraryFactory {

	@Override
	public String getLibraryName() {
		return "DoublingFunctionLibrary";
	}

	@Override
	public XBRLRSCustomFunctionLibrary create() {
		return new DoublingFunctionLibrary();
	}
}
