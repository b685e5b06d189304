package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;

/**
 * <p>LocationAspectInterface</p>
 *
 */
public interface LocationAspectInterface {

	/**
     * Returns a valid XBRL Location
     * @return  a valid XBRL Location
     */
	public XBRLFactsList getLocation(XBRLInstance instance) ;
	
}
