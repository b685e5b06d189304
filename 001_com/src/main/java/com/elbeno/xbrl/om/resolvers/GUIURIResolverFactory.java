package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.interfaces.URIResolverGUI;
import com.elbeno.xbrl.om.DTSContainer;

import javax.xml.transform.URIResolver;

/**
 * This is the factory to create a GUI URI resolver on demand and install it
 * in a DTS container
 * 
 */
public class GUIURIResolverFactory implements HasCreateDTSUriResolver {

	private URIResolverGUI theGUI = null;

	/**
	 * Creates the factory
	 * 
	 * @param theGUI The GUI installed
	 */
	public GUIURIResolverFactory(URIResolverGUI theGUI) {
		super();
		this.theGUI = theGUI;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.HasCreateDTSUriResolver#createAndRegisterDTSUriResolver(com.elbeno.xbrl.om.DTSContainer)
	 */
	@Override
	public void createAndRegisterDTSUriResolver(
			DTSContainer xbrlDTSFramework) {
		// The GUI resolver wraps the whole existing chain. The catalog resolver is searched for
		// along it, and the walk ends at the first resolver that is not a cascade, so it may stay
		// null.
		URIResolver rsv0 = xbrlDTSFramework.getDTSURIResolver();
		DTSCatalogURIResolver catalogResolver = null;
		URIResolver rsv = rsv0;
		// Look for the catalog resolver along the chain
		while (catalogResolver == null && rsv != null) {
			if (rsv instanceof DTSCatalogURIResolver) {
				catalogResolver = (DTSCatalogURIResolver)rsv;
			} else if (rsv instanceof DTSCascadeURIResolver) {
				rsv = ((DTSCascadeURIResolver)rsv).getNextResolver();
			} else {
				rsv = null;
			}
		}
		xbrlDTSFramework.installDTSURIResolver(new GUIURIResolver(theGUI, rsv0, catalogResolver));
	}

}
