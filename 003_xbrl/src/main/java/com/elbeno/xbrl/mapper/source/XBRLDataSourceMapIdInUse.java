package com.elbeno.xbrl.mapper.source;

/**
 * Implement this interface in any {@link XBRLDataSource} providing the
 * possibility to add or remove linked elements to mapIdentifiers.
 * 
 * 
 *
 */
public interface XBRLDataSourceMapIdInUse {

	/**
	 * Verifies if a mapping identifier is being referenced from a XBRL fact
	 * within a mapper file.
	 * 
	 * 
	 * @param mapIdentifier
	 * @return
	 */
	public boolean isMapIdentifierInUse(String mapIdentifier);
}
