/*
 * Wraps one XMLElementDefinition so it can act as a map or set key. Equality and hash code
 * delegate to the wrapped item.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

public class MemberInfo {

	private XMLElementDefinition item;

	public MemberInfo(XMLElementDefinition item) {
		this.item = item;

	}

	public XMLElementDefinition getItem() {
		return item;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null item hashes to 31.
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof MemberInfo))
			return false;

		MemberInfo other = (MemberInfo) obj;
		// Two wrappers with null items count as equal.
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;

		return true;
	}

}
