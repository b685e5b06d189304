package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.rs.lic.LicenseVerificationException;

/**
 * The Interface <code>XBRLDTSDocument</code> is the minimum definition of a DTS document.
 */
public interface XBRLDTSDocument  {

	/**
	 * Discovers the DTS from this document and any referenced DTS documents
	 *
	 * @param excludeAlreadyExplored the exclude already explored
	 */
	public void discoverDTS(  XBRLDTSDocument excludeAlreadyExplored)  throws   DTSDiscoveryException,LicenseVerificationException;

	public Integer getDTSKey();
	/**
	 * call clear before setting to null
	 *
	 */
	public void clear() throws Throwable;
	public DTSContainer getContainer();
	
}
