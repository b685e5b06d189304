/*
 * Declares how to decide whether a fact item is a net value. negatedNetLabel is listed both here
 * and in NegatedSupport.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public interface NetSupport {

	static final String[] netRoleURIS = {
		"http://www.xbrl.org/2009/role/netLabel",
		"http://www.xbrl.org/2009/role/negatedNetLabel"
		};

	public boolean isNet(XBRLFactItem item);

}
