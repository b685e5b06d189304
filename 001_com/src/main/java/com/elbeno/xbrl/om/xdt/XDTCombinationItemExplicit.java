package com.elbeno.xbrl.om.xdt;

import javax.xml.namespace.QName;

/**
 * <p>Item in a combination corresponding to an explicit dimension and its member value.</p>
 * 
 */
public class XDTCombinationItemExplicit extends XDTCombinationItemHead {

	private javax.xml.namespace.QName value;
	
	public XDTCombinationItemExplicit(XDTDimensionUse dim, javax.xml.namespace.QName value) {
		super(dim);
		this.value = value;
	}
	
	public javax.xml.namespace.QName getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof com.elbeno.xbrl.om.xdt.XDTCombinationItemExplicit)) return(false);
		XDTCombinationItemExplicit xdtc2 = (com.elbeno.xbrl.om.xdt.XDTCombinationItemExplicit)o;
		// Compares by dimension name, not by the XDTDimensionUse, so two uses of one dimension
		// with the same value are equal. The value must be non-null.
		if (!this.getDimensionName().equals(xdtc2.getDimensionName())) return(false);
		if (!this.getValue().equals(xdtc2.getValue())) return(false);
		return(true);
	}

	@Override
	public int hashCode() {
		// The XOR covers the same two fields that equals compares.
		return(this.getDimensionName().hashCode() ^ value.hashCode());
	}

	/**
	 * <p>Textual representation of the dimension knot.</p>
	 * 
	 * <p>no specification about specific textual output</p>
	 * 
	 * @return Textual representation of the dimension knot.
	 */
	@Override
	public String toString() {
		// Only local parts are shown, so names from different namespaces can print alike.
		return(this.getDimensionName().getLocalPart() + "=" + value.getLocalPart());
	}
	
	
}
