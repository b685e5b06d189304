package com.elbeno.xbrl.om.instance.duplicates;

import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set that contains a set of duplicate facts. All facts on this set have
 * all the same equals() and hashcode() values, plus the same duplicate type 
 * (the "type" attribute).<br/>
 * .
 *
 */
public class DuplicatesSet extends LinkedHashSet<XBRLFact> {
	private static final long serialVersionUID = -8554431955158196503L;
	private DuplicateType type;
	
	/**
	 * The facts are copied in, so later changes to the given set are not reflected here.
	 */
	public DuplicatesSet(DuplicateType type, Set<XBRLFact> set) {
		super();
		this.type = type;
		this.addAll(set);
	}

	public DuplicateType getType() {
		return type;
	}
	
	/**
	 * Note that this set is technically equals to other sets with 
	 * the same elements <em>and same duplicate type</em>
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// super.equals compares only elements. The type check keeps sets with the same facts but
		// different types apart, matching hashCode.
		return super.equals(o) && o instanceof DuplicatesSet && ((DuplicatesSet)o).type==this.type;
	}
	
	/**
	 * Generate a hash code taking into account the type.
	 * @see java.util.AbstractSet#hashCode()
	 */
	public int hashCode() {
		// XOR with the type's hash gives equal sets of different types different hashes in most
		// cases.
		return super.hashCode() ^ type.hashCode();
	}
}
