/*
 * Looks up the variable use bound to a given QName.
 */
package com.elbeno.xbrl.om.formula;

import javax.xml.namespace.QName;

public interface HasFallbackValueResolver {

	public XBRLVariableResourceUse getVariableUse (QName name);
	
}
