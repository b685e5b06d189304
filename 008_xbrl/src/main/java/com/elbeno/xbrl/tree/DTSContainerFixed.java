/*
 * Labels a node "Fixed: " followed by the given value string.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerFixed extends DTSContainerSimple {
	private static final long serialVersionUID = -1870160138603077611L;

	public DTSContainerFixed(String link, String value) {
		super("Fixed: ", link);
		label+=value;
	}
}
