/*
 * Leaf node labelled with the prefix, or "Priority: " by default, followed by the priority as a
 * decimal number.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerPriority extends DTSContainerSimple {

	private static final long serialVersionUID = 7859049998938230524L;

	public DTSContainerPriority(String prefix,int priority) {
		super("Priority: ", prefix);
		label+=priority;
		
	}

}
