/*
 * Declares how to decide whether a fact item is shown negated. It also lists the label role URIs
 * that mark negated labels.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public interface NegatedSupport {

	/**
	 * Collects the negated label roles from the XBRL 2009 roles and the US GAAP roles. Fields in
	 * an interface are implicitly public, static and final.
	 */
	static final String[] negatedRoleURIS = {
		"http://www.xbrl.org/2009/role/negatedLabel",
		"http://www.xbrl.org/2009/role/negatedPeriodEndLabel",
		"http://www.xbrl.org/2009/role/negatedPeriodStartLabel",
		"http://www.xbrl.org/2009/role/negatedTotalLabel",
		"http://www.xbrl.org/2009/role/negatedNetLabel",
		"http://www.xbrl.org/2009/role/negatedTerseLabel",
		"http://xbrl.us/us-gaap/role/label/negated",
		"http://xbrl.us/us-gaap/role/label/negatedPeriodEnd",
		"http://xbrl.us/us-gaap/role/label/negatedPeriodStart",
		"http://xbrl.us/us-gaap/role/label/negatedTotal"		
		};

	public boolean isNegated(XBRLFactItem item);

}
