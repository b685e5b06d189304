package com.elbeno.xbrl.om.rstable;

/**
 * Interface for methods to run on a Facts Range.
 */
interface IRangeFunction {
	
	/**
	 * The method to run on an XBRLFactItem 
	 * @param rowcolz position of the XBRLFactItem 
	 * @throws RSTableActionException errors when accessing the value
	 */
	boolean run(RowColZ rowcolz) throws RSTableActionException;
}
