/*
 * Labels a node with the canonical class name of the given object, not with its value.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerObject extends DTSContainerSimple {
	private static final long serialVersionUID = 8054488065671183016L;

	public DTSContainerObject(String link, Object object) {
		super("Object: ", link);
		label+=object.getClass().getCanonicalName();
	}
}
