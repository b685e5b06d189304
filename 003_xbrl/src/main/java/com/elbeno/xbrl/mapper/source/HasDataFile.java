package com.elbeno.xbrl.mapper.source;

/**
 * Interface to await and retain the name of the DataFile
 */
public interface HasDataFile {
	/**
	 * Set the data file name
	 * 
	 * @param aDataFile data file name
	 */
	public void setDataFile(String aDataFile);
	
	/**
	 * Returns the data file name
	 * 
	 * @return data file name
	 */
	public String getDataFile();
}
