package com.elbeno.xbrl.store.cmd;

import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command line tool that reloads a schema from its entry point and updates its stored model in the database
 *
 */
public class FixSchema {
	public static final Logger log = LogManager.getLogger(FixSchema.class);

	/**
	 * launch proceeds only when both URIs are set. parseArgs defaults fixSchemaUri to the entry
	 * point.
	 */
	private URI entryPointUri = null;
	private URI fixSchemaUri = null;

	private FixSchema() {
	}

	/**
	 * Loads the DTS from the entry point and updates the stored model of the indicated schema
	 * @param args the array of arguments
	 */	
	public static void main(String[] args) {
		new FixSchema().launch(args);
	}

	/**
	 * Nothing is written to the database when the DTS cannot be loaded or validated.
	 */
	private void launch(String[] args) {
		parseArgs(args);
		if (entryPointUri != null && fixSchemaUri != null) {
			DTSLoader theLoader = new DTSLoader();
			XBRLTaxonomy theTaxonomy = theLoader.loadDTS(entryPointUri, fixSchemaUri);
			if (theTaxonomy != null) {
				new FixProcess().executeProcess(entryPointUri, theTaxonomy);
			}
		}
	}

	/**
	 * Scan the argument list and initialize entryPointUri and fixSchemaUri
	 * @param args the array of arguments
	 */
	private void parseArgs(String[] args) {
		boolean bOptionEntryPoint = false;
		boolean bOptionFixSchemaUri = false;
		try {
			for (int intPos = 0; intPos < args.length; intPos++) {
				if (bOptionEntryPoint) {
					bOptionEntryPoint = false;
					// Arguments must be absolute URLs; a plain file path is rejected by the URL
					// constructor.
					entryPointUri = new URL(args[intPos]).toURI();
					// -ep only fills fixSchemaUri when -x has not set it. So "-x B -ep A" and "-ep
					// A -x B" both fix B.
					if (fixSchemaUri == null) {
						fixSchemaUri = entryPointUri;
					}
				} else if (bOptionFixSchemaUri) {
					bOptionFixSchemaUri = false;
					fixSchemaUri = new URL(args[intPos]).toURI();
				} else if ("-ep".equals(args[intPos])) {
					bOptionEntryPoint = true;
				} else if ("-x".equals(args[intPos])) {
					bOptionFixSchemaUri = true;
				}
			}
		} catch (MalformedURLException | URISyntaxException e) {
			log.error(e);
			entryPointUri = null;
		}
		// Check the arguments
		if ((entryPointUri == null) || (fixSchemaUri == null)) {
			usage();
		}
	}

	private static void usage() {
		log.error("Usage: FixSchema -ep url [-x url]");
		log.error(" -ep URL of the entry point to start the DTS Discovery process");
		log.error(" -x absolute URL of the schema to fix in the storage model. If not specifiec, the value of -ep is assumed");
		System.exit(-1);
	}

}
