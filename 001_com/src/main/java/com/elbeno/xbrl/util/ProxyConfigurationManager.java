/*
 * Loads proxy settings from a properties file in the user application directory at construction,
 * hands out the live Properties, and writes replacements back to the same file. A missing or
 * unreadable file gives an empty set. Write failures are dropped silently, so setProxyProperties
 * never reports an error.
 */
package com.elbeno.xbrl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProxyConfigurationManager {
	private static final String defaultPropertiesFileName = "Proxy.properties";
	
	public static String getDefaultPropertiesFileName() {
		return defaultPropertiesFileName;
	}

	private String propertiesFileName;
	
	private Properties proxyProperties = new Properties();
	
	public ProxyConfigurationManager( String propertiesFileName2) {
		this.propertiesFileName = propertiesFileName2;
		String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName2);
		File file = new File(userPropertiesFileName);
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
			try {
				proxyProperties.load(inputStream);			
			} catch (IOException e) {
				// A read that fails part-way can leave some entries loaded, so the map is cleared
				// to start empty.
				proxyProperties.clear();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			// No file yet means no settings, not an error.
			proxyProperties.clear();
		}
	}

	public Properties getProxyProperties() {
		return proxyProperties;
	}

	public void setProxyProperties(Properties proxyProperties) {
		// The given object is kept by reference and is what getProxyProperties returns from then
		// on, even if writing it fails.
		this.proxyProperties = proxyProperties;
		String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
		File file = new File(userPropertiesFileName);
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				this.proxyProperties.store(outputStream, "Proxy settings for Reporting Standard Tools");
			} catch (IOException e) {
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
		}
	}
}
