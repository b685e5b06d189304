package com.elbeno.xbrl.om.table;

/**
 * Implemented by resources that hand out the XBRLTableProcessor handling them.
 */
public interface HasTableProcessor {

	/**
	 * Table Processor of this resource.
	 */
	XBRLTableProcessor getProcessor();
	
}
