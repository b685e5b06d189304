/*
 * Builds a label such as "Nillable: false" from a link and a boolean nillable flag.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerNillable extends DTSContainerSimple {
	private static final long serialVersionUID = 7704371237316019958L;

	public DTSContainerNillable(String link, boolean value) {
		super("Nillable: ", link);
		if (value) {
			label+="true";
		} else {
			label+="false";
		}
	}
}
