/*
 * Labels a node "Name: " followed by the given name.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerName extends DTSContainerSimple {
	private static final long serialVersionUID = -6059689821200640852L;

	public DTSContainerName(String link, String name) {
		super("Name: ", link);
		label+=name;
	}
}
