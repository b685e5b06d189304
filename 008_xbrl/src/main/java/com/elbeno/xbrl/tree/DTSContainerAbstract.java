/*
 * Builds a one-line label such as "Abstract: true" from a link and a boolean abstract flag.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerAbstract extends DTSContainerSimple {
	private static final long serialVersionUID = 6916389505326805399L;

	public DTSContainerAbstract(String link, boolean value) {
		super("Abstract: ", link);
		if (value) {
			label+="true";
		} else {
			label+="false";
		}
	}
}
