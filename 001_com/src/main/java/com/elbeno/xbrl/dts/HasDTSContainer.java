/*
 * Declares access to the DTS container held by an object.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.DTSContainer;

public interface HasDTSContainer {

	DTSContainer getContainer();
}

/* EOF */
