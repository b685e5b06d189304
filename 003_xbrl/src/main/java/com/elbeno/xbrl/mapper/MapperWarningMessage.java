/*
 * Holds one warning text, set in the constructor and read by getMessage; there is no setter.
 */
package com.elbeno.xbrl.mapper;

public class MapperWarningMessage {
	private String message;
	
	public MapperWarningMessage(String message) {
		this.message = message;
	}

	public String getMessage()  {
		return this.message;
	}

}
