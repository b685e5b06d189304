/*
 * Node of a message tree: title, detail text, expansion, leaf flag.
 */
package com.elbeno.xbrl.om.errors;

public interface Branch {

	
	String getTitle();
	boolean isExpanded();
	String getDetailedDescription();
	boolean isLeaf();
	void setExpanded(boolean expanded );
}
