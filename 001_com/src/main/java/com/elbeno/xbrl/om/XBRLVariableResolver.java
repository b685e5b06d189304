package com.elbeno.xbrl.om;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;

/**
 * Adds s9api hooks to the JAXP resolver: declare variables on the compiler before compiling, then
 * bind their values on each selector before evaluating.
 */
public interface XBRLVariableResolver extends XPathVariableResolver
{
	/**
	 * 
	 * @param xpc {@link XPathCompiler}
	 */
	void declareVariables(XPathCompiler xpc);

	/**
	 * Binds the required variable values
	 * 
	 * @param selector {@link XPathSelector}
	 */
	void bindVariableValues(XPathSelector selector);

	void checkVariablesFrom(XBRLVariableResolver variableResolver);
	
	Iterator<QName> getVariableNames();
}
