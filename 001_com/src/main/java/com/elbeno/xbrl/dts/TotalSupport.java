package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

/***
 * Interface to handle the support that finds if an element is a total or not based on the roles or rowinitems
 *
 */
public interface TotalSupport {

	/***
	 * The possible total role uris to check for totals through preferred label roles and rowitems roles
	 */
	public static final String[] totalRoleURIS = { 	"http://www.xbrl.org/2003/role/totalLabel", //$NON-NLS-1$
													"http://www.xbrl.org/2009/role/negatedTotalLabel", //$NON-NLS-1$
													"http://xbrl.us/us-gaap/role/label/negatedTotal" //$NON-NLS-1$
												};
	

	/**
	 * Decides whether a fact is a total by checking the roles in totalRoleURIS against preferred
	 * label or row item roles.
	 */
	boolean isTotal(XBRLFactItem fact);

	

}
