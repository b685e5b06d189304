package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public interface BOPSupport {
	/**
	 * Label roles that mark a beginning-of-period value.
	 */
	public static final String[] bopRoleURIS = { "http://www.xbrl.org/2003/role/periodStartLabel",  //$NON-NLS-1$
												"http://www.xbrl.org/2009/role/negatedPeriodStartLabel",  //$NON-NLS-1$
												"http://xbrl.us/us-gaap/role/label/negatedPeriodStart"}; //$NON-NLS-1$
	/**
	 * Returns true when the fact is to be treated as a beginning-of-period value.
	 */
	public boolean isBOP(XBRLFactItem x);
}
