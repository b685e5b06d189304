/*
 * Abstract base of dimension combination items that holds the dimension use and requires
 * subclasses to define equality.
 */
package com.elbeno.xbrl.om.xdt;

import javax.xml.namespace.QName;

public abstract class XDTCombinationItemHead {

	private XDTDimensionUse dim;
	
	protected XDTCombinationItemHead(XDTDimensionUse dim) {
		this.dim = dim;
	}
	
	/**
	 * Redeclared abstract so every subclass must supply its own hashCode and equals.
	 */
	public abstract int hashCode();
	
	public abstract boolean equals(Object o);
	
	/**
	 * @return the dimName
	 */
	public QName getDimensionName() {
		// Follows the dimension use to its item's QName, so dim must not be null.
		return dim.getDimension().getItem().getQName();
	}
	
	public XDTDimensionUse getDimensionUse() {
		return(dim);
	}
	
}
