/*
 * Formula values that expose their result as an XPath value, failing with FormulaRuntimeException.
 */
package com.elbeno.xbrl.formula;

import net.sf.saxon.s9api.XdmValue;

public interface FlValue {
	public XdmValue getXPathResult() throws FormulaRuntimeException;
}
