/*
 * Pairs a role type with an item as a value key: equals and hashCode compare both fields, treating
 * nulls as equal to nulls. toString gives the role URI, a plus sign, and then the item name from
 * XMLTools.jClarkNoPrefix, with placeholders for nulls.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.XMLTools;

public class PackRoleTypeAndItem {
	private XBRLRoleType role;
	private XBRLItem item;
	
	public	PackRoleTypeAndItem(XBRLRoleType role, XBRLItem item) {
		this.role = role;
		this.item = item;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Two keys with the same item and role hash alike, matching equals.
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PackRoleTypeAndItem))
			return false;
		PackRoleTypeAndItem other = (PackRoleTypeAndItem) obj;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;
		if (role == null) {
			if (other.role != null)
				return false;
		} else if (!role.equals(other.role))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb	= new StringBuilder();
		sb.append(role == null ? "(null-role)" : role.getRoleAndArcroleURI().toString());
		sb.append("+");
		sb.append(item == null ? "(null-item)" : XMLTools.jClarkNoPrefix(item.getQName()));
		return sb.toString();
	}
}
