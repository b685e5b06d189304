package com.elbeno.xbrl.om.formula;

import net.sf.saxon.s9api.XdmValue;

/**
 * Cache for the result of expression evaluation.
 * 
 */
public class Evaluation implements Cloneable {

	XdmValue value;
	/**
	 * value only means something when bEvaluated is true; clear resets both together.
	 */
	boolean bEvaluated;

	/**
	 * Copy of this cache entry
	 * @return
	 */
	public Evaluation clone () {
		// The copy shares the same XdmValue object with this entry.
		Evaluation result = new Evaluation();
		result.value = value;
		result.bEvaluated = bEvaluated;
		return result;
	}
	
	/**
	 * Invalidate the cache
	 */
	public void clear() {
		value = null;
		bEvaluated = false;
	}
	
	public XdmValue getValue () {
		return value;
	}
	
}
