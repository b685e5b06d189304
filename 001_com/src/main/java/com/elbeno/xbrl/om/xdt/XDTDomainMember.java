/*
 * Wraps a taxonomy item used as a domain member. On construction it rejects any item in the
 * dimension or hypercube substitution group, throwing XDTDimensionDomainTargetError with a
 * different code for each.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.xdt.errors.XDTDimensionDomainTargetError;

public class XDTDomainMember {

	private XBRLItem item;	

	public XDTDomainMember(XBRLItem item) {
		this.item = item;
		validate(item);
	}
	
	public XBRLItem getItem() {
		return item;
	}
	
	public static void validate(XBRLItem item) {
		if (item.isInSubstitutionGroup(XDTProcessor.dimensionItemQName)) {
			throw new XDTDimensionDomainTargetError(item, 10);
		}
		if (item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName)) {
			throw new XDTDimensionDomainTargetError(item, 20);
		}
	}
}
