/*
 * Loads a DTS into a fresh container from an entry point, validates it and returns the taxonomy of
 * the requested schema. It returns null when discovery, license checks, validation or the schema
 * lookup fail. Each failure is logged and swallowed rather than rethrown.
 */
package com.elbeno.xbrl.store.cmd;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and validates a DTS from an entry point and returns the taxonomy of the indicated schema
 *
 */
class DTSLoader {
	private static final Logger log = LogManager.getLogger(DTSLoader.class);

	XBRLTaxonomy loadDTS(URI entryPoint, URI schemaUri) {
		XBRLTaxonomy theTaxonomy = null;
		try {
			DTSContainer theContainer = DTSContainer.newEmptyContainer();
			XBRLDocument theDocument = theContainer.load(entryPoint);
			
			XBRLCoreProcessor.create(theContainer).validate(theDocument).throwExceptions();

			// A null code means this entry point did not discover the schema URI. The
			// FixSchemaException thrown below falls into the generic catch and is logged as fatal,
			// so the caller still gets null.
			Integer schemaCode = theContainer.getURICode(schemaUri);
			if (schemaCode == null) {
				throw new FixSchemaException("The URL '" + schemaUri.toString()+ "' was not loaded from the indicated entry point!");
			}
			theTaxonomy = theContainer.getTaxonomyByCode(schemaCode);
		} catch (DTSDiscoveryException e) {
			log.debug("DTSDiscoveryException " + e.getMessage(), e);
		} catch (LicenseVerificationException e) {
			log.debug("LicenseVerificationException " + e.getMessage(), e);
		} catch (XBRLValidationException e) {
			log.debug("XBRLValidationException " + e.getMessage(), e);
		} catch (Exception e) {
			log.fatal("Exception " + e.getMessage() + " URI='" + entryPoint.toString() + "'", e);
		}
		return theTaxonomy;
	}
}
