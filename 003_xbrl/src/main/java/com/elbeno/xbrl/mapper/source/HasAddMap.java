package com.elbeno.xbrl.mapper.source;

import java.util.Properties;

/**
 * Implemented by sources that link input columns to map identifiers.
 */
public interface HasAddMap {
	/**
	 * Add map
	 * 
	 * @param aMapIdentifier Input file map identifier
	 * @param aClass Input file column name
	 * @param aProperties Driver specific definitions
	 */
	public void addMap(String aMapIdentifier, String aClass, Properties aProperties);
}
