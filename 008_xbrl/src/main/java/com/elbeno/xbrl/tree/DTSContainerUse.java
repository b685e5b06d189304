/*
 * Leaf node showing the prefix or "Use: ", plus "Optional" for 0 or "Prohibited" for 1; any other
 * value adds nothing.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerUse extends DTSContainerSimple {

	private static final long serialVersionUID = 5830018819550442238L;

	public DTSContainerUse(String prefix, int use) {
		super("Use: ", prefix);
		switch(use){
		case 0 : label+="Optional";
				 break;
		case 1 : label+="Prohibited";
				 break;
		}
	}
}
