/*
 * Gives access to the XBRLFormulaProcessor of the implementing object.
 */
package com.elbeno.xbrl.om.formula;

public interface HasFormulaProcessor {

	public XBRLFormulaProcessor getProcessor ();
	
}
