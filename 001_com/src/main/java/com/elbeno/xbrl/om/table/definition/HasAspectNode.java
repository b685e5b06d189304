/*
 * Gives access to the XBRLAspectNode behind an aspect value holder.
 */
package com.elbeno.xbrl.om.table.definition;

public interface HasAspectNode {
	
	public XBRLAspectNode getAspectNode();

}
