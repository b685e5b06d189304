/*
 * Segment combination set whose constructor only sets its closed flag and sign.
 */
package com.elbeno.xbrl.om.xdt;

public class XDTValidCombinationSegment extends XDTValidCombinationSet {

	private static final long	serialVersionUID	= -6133206971675834802L;

	protected XDTValidCombinationSegment(boolean closed, int sign)
	{
		super();
		this.setClosed(closed);
		this.setSign(sign);
	}
}
