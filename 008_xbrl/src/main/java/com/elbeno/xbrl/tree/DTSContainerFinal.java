/*
 * Labels a node "Final: " plus a word picked by an integer code; an unlisted code leaves only the
 * prefix.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerFinal extends DTSContainerSimple {
	private static final long serialVersionUID = -8997943415358157061L;

	public DTSContainerFinal(String link, int type) {
		super("Final: ", link);
		switch (type) {
		case 2: label+="Extension";break;
		case 3: label+="Restriction";break;
		case 0: label+="Empty";break;
		case 1: label+="All";break;
		}
	}
}
