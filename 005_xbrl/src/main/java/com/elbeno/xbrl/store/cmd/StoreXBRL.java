package com.elbeno.xbrl.store.cmd;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command line tool that stores in the database the files given in the command line
 *
 */
public class StoreXBRL {
	public static final Logger log = LogManager.getLogger(StoreXBRL.class);

	private URI transformURL = null;
	private boolean bLogMemory = false;
	private boolean bForceUpdate = false;
	/**
	 * Matches from every pattern argument accumulate in order, and duplicates are kept.
	 */
	private List<File> vFiles = new LinkedList<File>();

	private StoreXBRL() {
	}

	/**
	 * Stores the file into the database. The command line can contain an optional parameter to change the URL used to
	 * identify the entry point to the XBRL document
	 * @param args the array of arguments
	 */	
	public static void main(String[] args) {
		new StoreXBRL().launch(args);
	}

	private void launch(String[] args) {
		parseArgs(args);
		if (!vFiles.isEmpty()) {
			new StoreProcess().executeStoreProcess(transformURL, vFiles, bLogMemory, bForceUpdate);
		} else {
			log.debug("StoreXBRL: no files to process. Exiting now!");
		}
	}

	/**
	 * Scan the argument list and initialize the transformURL and vFiles collection
	 * @param args the array of arguments
	 */
	private void parseArgs(String[] args) {
		// Any argument that is not an option is treated as a file pattern.
		boolean bOptionURL = false;
		try {
			for (int intPos = 0; intPos < args.length; intPos++) {
				String strArg = args[intPos];
				log.debug("StoreXBRL: argument[" + intPos + "] = " + strArg);
				if (bOptionURL) {
					bOptionURL = false;
					transformURL = new URL(args[intPos]).toURI();
					log.debug("StoreXBRL: transformURL=" + transformURL.toString());
				} else if ("-x".equals(strArg)) {
					bOptionURL = true;
				} else if ("-dm".equals(strArg)) {
					// Show memory usage (used when profiling memory)
					bLogMemory = true;
				} else if ("-u".equals(strArg)) {
					// Force update of instance
					bForceUpdate = true;
				} else {
					// Add all the files identified by the argument
					addAllFilesInArg(strArg);
				}
			}
		} catch (MalformedURLException | URISyntaxException e) {
			log.error(e);
			usage();
		}
		// Check the arguments
		if (bOptionURL || vFiles.isEmpty()) {
			usage();
		}
	}

	/**
	 * Look for the list of files that match the given pattern and add all to the internal array
	 * @param strArg the pattern
	 */
	private void addAllFilesInArg(String strArg) {
		final StringBuilder fNameFilter = new StringBuilder();
		File workDir;
		int intPos = strArg.lastIndexOf(File.separatorChar);
		log.debug("StoreXBRL: loading files matching: " + strArg);
		// Without a separator the current directory is searched and the whole argument becomes the filter.
		if (intPos == -1) {
			log.debug("StoreXBRL: internal error: Character '" + File.separatorChar + "' not found in: '" + strArg + "'");
			workDir = new File("").getAbsoluteFile();
			fNameFilter.append(strArg);
		} else {
			workDir = new File(strArg.substring(0, intPos));
			fNameFilter.append(strArg.substring(intPos + 1));
		}
		
		File[] fFiles = workDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The pattern must match the whole file name, not just part of it.
				return name.matches(replaceWildcards(fNameFilter.toString()));
			}
		});
		// listFiles returns null when workDir is not a directory or cannot be read.
		if ((fFiles == null) || (fFiles.length <= 0)) {
			log.debug("StoreXBRL: no entries match");
		} else {
			log.debug("StoreXBRL: " + (fFiles.length == 1 ? "one entry matches" : (fFiles.length + " entries match")));
			vFiles.addAll(Arrays.asList(fFiles));
		}
	}

	/**
	 * Turns a glob into a regex: * becomes .*, ? becomes a single ., and regex metacharacters are
	 * escaped. Example: "a?.x*" becomes "a.\.x.*".
	 */
	private static String replaceWildcards(String pattern) {
		StringBuilder buffer = new StringBuilder();
		char[] chars = pattern.toCharArray();
		for (int intPos = 0; intPos < chars.length; intPos++) {
			if (chars[intPos] == '*') {
				buffer.append(".*");
			} else if (chars[intPos] == '?') {
				buffer.append(".");
			} else if ("+()^$.{}[]|\\".indexOf(chars[intPos]) != -1) {
				buffer.append('\\').append(chars[intPos]);
			} else {
				buffer.append(chars[intPos]);
			}
		}
		return buffer.toString();
	}

	private static void usage() {
		log.error("Usage: StoreXBRL [-x url] [-u] [files]");
		log.error(" -x is optional and can be used to change URL of files to store");
		log.error(" -u force update of the instance content");
		System.exit(-1);
	}

}
