/*
 * Labels a node "Block: " plus a word picked by an integer code; a code outside the listed cases
 * leaves only the prefix.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerBlock extends DTSContainerSimple {
	private static final long serialVersionUID = 2661421237107354274L;

	public DTSContainerBlock(String link, int type) {
		super("Block: ", link);
		switch (type) {
		case 1: label+="All";break;
		case 0: label+="Empty";break;
		case 2: label+="Extension";break;
		case 3: label+="Restriction";break;
		case 4: label+="Substitution";break;
		case -1: label+="Undefined";break;
		}
	}
}
