package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

public class XDTCombinationItemImplicit extends XDTCombinationItemHead {

	private XMLElementDefinition elt;
	
	public XDTCombinationItemImplicit(XDTDimensionUse dim, XMLElementDefinition elt) {
		super(dim);
		this.elt = elt;
	}

	/**
	 * @return the elt
	 */
	public XMLElementDefinition getElement() {
		return elt;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof com.elbeno.xbrl.om.xdt.XDTCombinationItemImplicit)) return(false);
		XDTCombinationItemImplicit xdtc2 = (com.elbeno.xbrl.om.xdt.XDTCombinationItemImplicit)o;
		if (!this.getDimensionName().equals(xdtc2.getDimensionName())) return(false);
		// Compares by dimension name plus element; elt must be non-null.
		if (!elt.equals(xdtc2.getElement())) return(false);
		return(true);
	}

	@Override
	public int hashCode() {
		// The XOR covers the same two fields that equals compares.
		return(this.getDimensionName().hashCode() ^ elt.hashCode());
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
		// Prints the full QName, unlike the local parts used by XDTCombinationItemExplicit.
		return(this.getDimensionName().toString() + "=[Typed]" + elt.getQName());
	}
}
