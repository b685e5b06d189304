/*
 * Scenario combination set whose constructor only sets its closed flag and sign.
 */
package com.elbeno.xbrl.om.xdt;

public class XDTValidCombinationScenario extends XDTValidCombinationSet {

	private static final long	serialVersionUID	= 873313785937003797L;

	protected XDTValidCombinationScenario(boolean closed, int sign)
	{
		super();
		this.setClosed(closed);
		this.setSign(sign);
	}
}
