package com.elbeno.xbrl.dts;

/**
 * To be used for objects that can hold variable references.
 */
public interface HasVariablesManager {

	/**
	 * Returns the variables manager.
	 * 
	 * @return
	 */
	IVariablesManager getVariablesManager();
}

/* EOF */
