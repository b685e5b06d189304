package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * A filter whose compilation may have to wait until the resources it depends on are compiled.
 * The formula processor retries compileFilter() until isCompiled() is true.
 */
public interface XBRLDelayedCompilationFilter {

	/**
	 * Tries to compile the filter.
	 * 
	 * @return true if the filter is compiled or needs no further compilation
	 */
	boolean compileFilter() throws XFValidationException;

	/**
	 * @return true once the filter has been compiled
	 */
	boolean isCompiled();
}
