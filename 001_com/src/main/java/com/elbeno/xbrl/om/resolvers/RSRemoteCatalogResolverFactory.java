/*
 * Inserts a remote catalog resolver, bound to the given GUI, into a container's resolver chain.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.interfaces.RSRemoteCatalogGUI;
import com.elbeno.xbrl.om.DTSContainer;

import javax.xml.transform.URIResolver;

public class RSRemoteCatalogResolverFactory implements HasCreateDTSUriResolver {
	
	private RSRemoteCatalogGUI theGUI;

	public RSRemoteCatalogResolverFactory(RSRemoteCatalogGUI remCatGui) {
		super();
		this.theGUI = remCatGui;
	}

	@Override
	public void createAndRegisterDTSUriResolver(DTSContainer dtsContainer) {
		URIResolver theResolver = dtsContainer.getDTSURIResolver();
		DTSCascadeURIResolver lastCascaded = null;
		// Walks to the last cascading resolver, and the new resolver wraps that resolver's
		// non-cascading successor and takes its place; without a cascade or a successor, nothing
		// changes.
		while (theResolver instanceof DTSCascadeURIResolver) {
			lastCascaded = (DTSCascadeURIResolver) theResolver;
			theResolver = lastCascaded.getNextResolver();
		}
		if ((lastCascaded!=null)&&(theResolver!=null))
			lastCascaded.setNextResolver(new RSRemoteCatalogResolver(theGUI, theResolver));
	}
}
