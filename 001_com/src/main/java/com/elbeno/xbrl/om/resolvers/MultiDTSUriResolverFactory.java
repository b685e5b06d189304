/*
 * Holds a list of resolver factories, and when asked to register for a container, calls each one
 * in list order with that same container, so their resolvers are added in sequence.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.DTSContainer;

import java.util.Iterator;
import java.util.Vector;

public class MultiDTSUriResolverFactory extends Vector<HasCreateDTSUriResolver> implements
		HasCreateDTSUriResolver {

	private static final long serialVersionUID = 37475458345745656L;

	public MultiDTSUriResolverFactory() {
		super();
	}


	@Override
	public void createAndRegisterDTSUriResolver(DTSContainer dtsContainer) {
		Iterator<HasCreateDTSUriResolver> it = this.iterator();
		while (it.hasNext()) {
			HasCreateDTSUriResolver f = it.next();
			f.createAndRegisterDTSUriResolver(dtsContainer);
		}
	}

}
