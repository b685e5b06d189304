package com.elbeno.xbrl.om.xdt;

/**
 * Small helper class for a dimension with no domain; thus it does not contain any "combination", but it contains
 * the dimension itself. This class represents a case in a combination of many dimensions where one of them has no
 * domain.
 */
public class XDTCombinationItemHeadNoDomain extends XDTCombinationItemHead {
	
	public XDTCombinationItemHeadNoDomain(XDTDimensionUse dim) {
		super(dim);
	}

	@Override
	public int hashCode() {
		// Unlike the explicit and implicit items, identity here is the XDTDimensionUse itself, not
		// the dimension name.
		return this.getDimensionUse().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof com.elbeno.xbrl.om.xdt.XDTCombinationItemHeadNoDomain)) return(false);
		return (this.getDimensionUse().equals(((XDTCombinationItemHeadNoDomain)o).getDimensionUse()));
	}

	@Override
	public String toString() {
		// The marker shows that this dimension carries no member.
		return(this.getDimensionName() .getLocalPart()+ "[Not expanded]");
	}
}
