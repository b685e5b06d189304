package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.Iterator;

/**
 * Supplies compatible contexts and must be told through factChangedContext whenever a controlled
 * fact moves to another context.
 */
public interface ContextProvider {

	/**
	 * Returns an Iterator of compatible contexts
	 */
	Iterator<XBRLContext> getCompatibleContexts(XBRLFactItem fi);

	/**
	 * Registers a new XBRL Context (simple or dimensionalized) in 'the system'
	 */
	void addContext(XBRLContext ctx);

	/**
	 * To tell the Context Provider that a Fact Item we control has switched from one Context to another.
	 */
	void factChangedContext(XBRLFactItem fi, XBRLContext from, XBRLContext to);

}
