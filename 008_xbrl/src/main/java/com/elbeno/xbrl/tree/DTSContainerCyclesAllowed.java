/*
 * Labels a node "Cycles: " plus a word picked by an integer code; an unlisted code leaves only the
 * prefix.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerCyclesAllowed extends DTSContainerSimple {
	private static final long serialVersionUID = 661102347001271536L;

	public DTSContainerCyclesAllowed(String link, int type) {
		super("Cycles: ", link);
		switch (type) {
		case 1: label+="Undirected"; break;
		case 3: label+="None"; break;
		case 0: label+="Any"; break;
		}
	}
}
