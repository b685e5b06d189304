/*
 * Labels a node "Default: " followed by the given value string.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerDefault extends DTSContainerSimple {
	private static final long serialVersionUID = -9094068321002013233L;

	public DTSContainerDefault(String link, String value) {
		super("Default: ", link);
		label+=value;
	}
}
