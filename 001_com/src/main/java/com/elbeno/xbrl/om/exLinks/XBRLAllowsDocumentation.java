package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;

/**
 * An interface for an element that allows for documentation elements
 * <P>
 * 
 */

public interface XBRLAllowsDocumentation {
	public void addDocumentation(XBRLDocumentation doc);

	public void removeDocumentation(XBRLDocumentation doc);
	
	/**
	 * Gives the container holding this element, whose documentation is added or removed.
	 */
	public DTSContainer getContainer(); 
}
