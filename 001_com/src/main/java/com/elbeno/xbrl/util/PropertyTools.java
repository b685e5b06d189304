/*
 * Copies a Properties object into a new flat one holding only String keys with String values, with
 * entries from any defaults chain merged in as plain entries.
 */
package com.elbeno.xbrl.util;

import java.util.Properties;

public class PropertyTools {
	public static Properties stringProperties( Properties properties) {
		Properties stringProperties = new Properties();
		for( String propertyName : properties.stringPropertyNames())
			stringProperties.setProperty(propertyName, properties.getProperty(propertyName));
		return stringProperties;
	}
}
