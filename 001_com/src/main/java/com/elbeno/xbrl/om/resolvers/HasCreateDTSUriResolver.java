package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.DTSContainer;

/**
 * This interface is used to create the URI resolvers that can be attached to
 * DTS containers, allowing it to build them on demand.
 * 
 */
public interface HasCreateDTSUriResolver {

	/**
	 * Builds a resolver and installs it in the given container.
	 */
	public void createAndRegisterDTSUriResolver(DTSContainer xbrlDTSFramework);

}
