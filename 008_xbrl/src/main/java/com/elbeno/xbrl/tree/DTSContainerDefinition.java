/*
 * Labels a node "Definition: " followed by the given text, keeping the link from the base class.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerDefinition extends DTSContainerSimple {
	private static final long serialVersionUID = 4305989594642714028L;

	public DTSContainerDefinition(String link, String value) {
		super("Definition: ", link);
		label+=value;
	}
}
