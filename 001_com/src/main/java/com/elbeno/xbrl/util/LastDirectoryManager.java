/*
 * Remembers directories the user picked, under named keys, in a properties file that is reloaded
 * on start. The constructor loads the file that RSStaticAndUser.getUserPropertiesFileName names
 * for the given name and treats a missing or unreadable file as empty. setLastDirectory rewrites
 * the whole file after each change, while getLastDirectory reads memory only. INSTANCE shares one
 * manager on the default file name.
 */
package com.elbeno.xbrl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A class for managing recently selected
 * directories, kept in a properties file
 * for later use in setting the proper
 * default directory.
 */
public class LastDirectoryManager {
	private static final String defaultPropertiesFileName = "LastPaths.properties";

	/**
	 * @return the defaultPropertiesFileName
	 */
	public static String getDefaultPropertiesFileName() {
		return defaultPropertiesFileName;
	}

	private Properties lastDirectoriesProperties;
	public static final String INSTANCE_DOCUMENT_STORE_DIRECTORY = "InstanceDocumentStoreDirectory";
	public static final String USER_MODEL_JAR_FILES = "LastDirectoryUserModelJarFiles";
	
	private String propertiesFileName;
	
	/**
	 * Created during class initialization, so the file is read when the class is first used.
	 */
	public static LastDirectoryManager INSTANCE = new LastDirectoryManager(defaultPropertiesFileName);
	
	public LastDirectoryManager( String propertiesFileName ) {
		lastDirectoriesProperties = new Properties();
	
		this.propertiesFileName = propertiesFileName;
		String filename = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
		
		File input = new File(filename);
		
		try {
			FileInputStream fis = new FileInputStream(input);
			try {
				lastDirectoriesProperties.load(fis);

			} catch (IOException io) {
				// A partly read file is discarded so that no mix of loaded and missing keys
				// remains.
				lastDirectoriesProperties.clear();
			} finally {
				try {
					fis.close();
				} catch( IOException ioe ) {
					
				}
			}

		} catch (FileNotFoundException e) {
			lastDirectoriesProperties.clear();
		}
	}
	
	public void setLastDirectory( String property, String lastDirectory ) {
		// A null directory is ignored rather than stored, since Properties rejects null values.
		if( lastDirectory != null ) {
			lastDirectoriesProperties.setProperty(property, lastDirectory);

			String filename = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);

			File output = new File(filename);

			try {
				FileOutputStream fos = new FileOutputStream(output);
				try {
					// Writes every key, including defaults added by getLastDirectory, over the old
					// file; on a failed write memory is updated but the file is stale.
					lastDirectoriesProperties.store(fos, "Last paths used for JFileChooser");
				} catch (IOException io) {
					// fail silently
				} finally {
					try {
						fos.close();
					} catch( IOException ioe ) {

					}
				}
				
			} catch (FileNotFoundException e) {
				// fail silently
			}
		}
	}
	
	public String getLastDirectory( String property ) {
		return lastDirectoriesProperties.getProperty(property);
	}
	
	public String getLastDirectory( String property, String defaultDirectory ) {
		String lastDirectory = lastDirectoriesProperties.getProperty(property);
		if( lastDirectory != null ) {
			return lastDirectory;
		} else {
			// The default is kept in memory only and reaches the file on the next setLastDirectory
			// call; defaultDirectory must not be null.
			lastDirectoriesProperties.setProperty(property,defaultDirectory);
			return defaultDirectory;
		}
	}
}
