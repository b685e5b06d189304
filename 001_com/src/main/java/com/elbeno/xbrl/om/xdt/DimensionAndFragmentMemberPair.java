/*
 * Value object pairing a dimension QName with an XML fragment member, used through
 * DimensionAndValuePair. equals and hashCode compare both parts and tolerate nulls, so pairs can
 * serve as set elements or map keys, and toString renders "dimension=member".
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class DimensionAndFragmentMemberPair implements DimensionAndValuePair<XMLFragment> {

	private QName dimension;
	/**
	 * Neither field has a setter, so the hash code does not change after construction.
	 */
	private XMLFragment member;
	
	public DimensionAndFragmentMemberPair(QName dimension, XMLFragment member) {
		this.dimension = dimension;
		this.member = member;
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.xdt.DimensionAndValuePair#getDimension()
	 */
	@Override
	public QName getDimension() {
		return dimension;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.xdt.DimensionAndValuePair#getMember()
	 */
	@Override
	public XMLFragment getMember() {
		return member;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With the 31 multiplier the result is 31*(31+h(dimension))+h(member), and a null part
		// contributes 0.
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((member == null) ? 0 : member.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test, rather than a class comparison, lets a subclass instance compare
		// equal to a base instance.
		if (!(obj instanceof DimensionAndFragmentMemberPair))
			return false;
		DimensionAndFragmentMemberPair other = (DimensionAndFragmentMemberPair) obj;
		if (dimension == null) {
			if (other.dimension != null)
				return false;
		} else if (!dimension.equals(other.dimension))
			return false;
		if (member == null) {
			if (other.member != null)
				return false;
		} else if (!member.equals(other.member))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dimension != null ? XMLTools.qnameToString2(dimension) : "(null)");
		sb.append("=");
		// The fragment's text is printed with its namespace declarations removed by XMLTools; a
		// null side prints as (null).
		sb.append(member != null ? XMLTools.removeNamespaceDeclarations(member.toString()) : "(null)");
		return sb.toString();
	}

	
	
	
}
