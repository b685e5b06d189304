package com.elbeno.xbrl.util;

import com.saxonica.config.EnterpriseConfiguration;

/**
 * Prepares a new schema-aware Saxon configuration before it is used. It is called once for each
 * EnterpriseConfiguration, right after it is created.
 * <p>
 * The EnterpriseConfiguration in use is the stand-in of the stubs module, which hands the schema
 * work on to Xerces and needs no licence of its own, so there is nothing to activate. The project's
 * own licence checks are separate and not touched here.
 */
public final class ActivateSaxon {

	private ActivateSaxon() {
	}

	/**
	 * Activates the schema-aware features of the configuration.
	 * @param config the configuration just created
	 */
	public static void activate(EnterpriseConfiguration config) {
		// nothing to activate: the stand-in configuration is schema-aware as created
	}
}
