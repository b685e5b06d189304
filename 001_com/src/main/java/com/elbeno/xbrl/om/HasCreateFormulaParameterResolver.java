package com.elbeno.xbrl.om;

/**
 * Implemented by objects that register their own formula parameter resolver on a DTSContainer.
 */
public interface HasCreateFormulaParameterResolver {
	/**
	 * Implement this method if it is neccessary that the implemented class will do
	 * some specific task during parameters resolving before contextall resolve loop
	 * to all resources.
	 *
	 */
	public void createAndRegisterFormulaParameterResolver(DTSContainer dts);

}
