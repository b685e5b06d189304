/*
 * Leaf node labelled with the prefix, or "SubstitutionGroup: " by default, followed by the
 * substitution group's QName as text.
 */
package com.elbeno.xbrl.tree;

import javax.xml.namespace.QName;

public class DTSContainerSubstitutionGroup extends DTSContainerSimple {

	private static final long serialVersionUID = 3399263486592116672L;

	public DTSContainerSubstitutionGroup(String prefix, QName qname) {
		super("SubstitutionGroup: ", prefix);
		label += qname.toString();
	}
}
