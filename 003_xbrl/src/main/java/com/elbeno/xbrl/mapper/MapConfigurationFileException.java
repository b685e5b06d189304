/*
 * Checked exception for mapper configuration failures, such as a data source class that cannot be
 * instantiated.
 */
package com.elbeno.xbrl.mapper;

public class MapConfigurationFileException extends Exception {
	private static final long serialVersionUID = 300602838431888598L;

	public MapConfigurationFileException(String msg) {
		super(msg);
	}
	
	public MapConfigurationFileException(String msg, Exception e) {
		super(msg, e);
	}

}
