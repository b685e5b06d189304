package com.elbeno.xbrl.store.cmd;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.pojo.DatabaseUriResolver;
import com.elbeno.xbrl.store.StorageService;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

class StoreProcess extends StorageService {
	private static final Logger log = LogManager.getLogger(StoreProcess.class);
	private static Properties extraProperties = new Properties();
	
	static {
		extraProperties.setProperty("hibernate.hbm2ddl.auto", "update");
	}
	
	StoreProcess() {
		super(null, extraProperties, false);
	}

	/**
	 * An empty list returns before any session is opened.
	 */
	void executeStoreProcess(URI transformURL, List<File> vFiles, boolean bLogMemory, boolean bForceUpdate) {
		log.debug("ENTERING: executeStoreProcess; transformURL='" + transformURL + "' number of files: "
				+ vFiles.size());
		if (vFiles.isEmpty()) {
			return;
		}

		// Open the connection to the database
		log.debug("Creating database session");
		Session theSession = getDbUtil().getSessionFactory(null).openSession();
		theSession.setFlushMode(FlushMode.COMMIT);

		// Load and store all the indicated documents
		for (File file : vFiles) {
			// One session serves all files. A failure in one file is logged inside addFile and the
			// loop continues.
			addFile(file.toURI(), transformURL, theSession, bLogMemory, bForceUpdate);
		}

		// Finally, close the connection to the database
		log.debug("Closing database session");
		theSession.close();
		theSession = null;
	}

	/**
	 * Load a single file and store the DTS in the database if not previously loaded
	 * 
	 * @param docURI the URI of the file to load
	 * @param transformURL the base URL used to identify the stored document, or null to keep docURI
	 * @param theSession the database session
	 * @param bLogMemory log memory usage before and after
	 * @param bForceUpdate store the document even if it is already in the database
	 */
	private void addFile(URI docURI, URI transformURL, Session theSession, boolean bLogMemory, boolean bForceUpdate) {
		log.debug("ENTERING: addFile; docURI='" + docURI.toString() + "'");
		if (bLogMemory) {
			long lMemoryTotal = Runtime.getRuntime().totalMemory();
			long lMemoryFree = Runtime.getRuntime().freeMemory();
			log.debug("MEMORY USAGE: Memory Total=" + lMemoryTotal + " Free=" + lMemoryFree + " Used=" + (lMemoryTotal - lMemoryFree));
		}
		try {
			// If the documentURI needs to be changed, do the work now
			URI cleanURI = docURI;
			// Only the last path segment of docURI is kept and resolved against transformURL. A
			// base ending ".../tax/" gives ".../tax/a.xsd", while ".../tax" gives ".../a.xsd".
			if (transformURL != null) {
				String path = docURI.getPath();
				cleanURI = transformURL.resolve(path.substring(path.lastIndexOf('/') + 1));
			}
			log.debug("ENTERING: addFile; transformedURI='" + cleanURI.toString() + "'");

			// Now check if we have this document in the database. If it is, we can exit now
			if (bForceUpdate || !isStored(cleanURI, theSession)) {
				log.debug("ENTERING: addFile; document is not in the database. Loading document.");
				DTSContainer theContainer = DTSContainer.newEmptyContainer();

				// Resolve resources already stored in the database through the database
				theContainer.installDTSURIResolver(new DatabaseUriResolver(theContainer.getDTSURIResolver(), theSession));

				XBRLDocument theDocument = theContainer.load(docURI);

				// Validate the document
				log.debug("ENTERING: addFile; document loading complete. Validating document.");
				XBRLCoreProcessor.create(theContainer).validate(theDocument).throwExceptions();

				// Now store all this content into the database
				log.debug("ENTERING: addFile; document loading complete. Document is valid. Storing into the database.");
				// The URI is changed only after loading and validation, so both used the file's
				// real location.
				theDocument.setURI(cleanURI);
				doStoreDTS(theDocument, theSession, false, bForceUpdate, Level.INFO, null);
				log.debug("addFile: Document stored");
			} else {
				log.debug("addFile: Already stored into the database");
			}
			log.debug("EXITING: addFile");
			if (bLogMemory) {
				long lMemoryTotal = Runtime.getRuntime().totalMemory();
				long lMemoryFree = Runtime.getRuntime().freeMemory();
				log.debug("MEMORY USAGE: Memory Total=" + lMemoryTotal + " Free=" + lMemoryFree + " Used=" + (lMemoryTotal - lMemoryFree));
			}
			// Returning here skips the error exit message below.
			return;
		} catch (DTSDiscoveryException e) {
			log.debug("DTSDiscoveryException " + e.getMessage(), e);
		} catch (LicenseVerificationException e) {
			log.debug("LicenseVerificationException " + e.getMessage(), e);
		} catch (XBRLValidationException e) {
			log.debug("XBRLValidationException " + e.getMessage(), e);
		} catch (Exception e) {
			log.fatal("Exception " + e.getMessage() + " URI='" + docURI.toString() + "'", e);
		}
		log.debug("EXITING: addFile with errors");
	}
}
