package com.elbeno.xbrl.dts;

/**
 * Variable manager, to get and set values of variables.
 */
public interface IVariablesManager {

	/**
	 * Sets a variable value.
	 * 
	 * @param rqout
	 * @param v
	 * @return
	 */
	Object set(String rqout, Object v);

	/**
	 * Gets a variable value.
	 * 
	 * @param rq
	 * @return
	 */
	Object get(String rq);
}

/* EOF */
