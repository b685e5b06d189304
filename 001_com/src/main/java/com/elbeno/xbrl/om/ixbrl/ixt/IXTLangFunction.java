/*
 * Declares one accessor through which implementers expose a language string for their current
 * operation.
 */
package com.elbeno.xbrl.om.ixbrl.ixt;

public interface IXTLangFunction {
	public String getIXTCurrentOperationLang();
}
