/*
 * Declares one test on a fact item, isEOP, next to a constant array holding four label role URIs.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public interface EOPSupport {

	public boolean isEOP(XBRLFactItem f);
	public static final String[] eopRoleURIS = {"http://www.xbrl.org/2003/role/periodEndLabel", 
		"http://www.xbrl.org/2009/role/negatedPeriodEndLabel",
		"http://xbrl.us/us-gaap/role/label/negatedPeriodEnd",
		"http://www.bcentral.cl/2012/role/TotalPeriodEnd"
	};
}
