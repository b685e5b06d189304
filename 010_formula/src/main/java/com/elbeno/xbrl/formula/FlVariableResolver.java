/*
 * Keeps the current value of each variable, keyed by name, and hands those values to Saxon XPath
 * evaluation. Values are stored with put; resolveVariable reads them, and if a name has no stored
 * value it asks the processor for that variable's last value. declareVariables and
 * bindVariableValues walk the same key set, so a name must be put before it is declared on a
 * compiler or bound on a selector.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.XBRLVariableResolver;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implements the {@link XBRLVariableResolver}
 * and gets the value of a variable according to current context
 */
public class FlVariableResolver implements XBRLVariableResolver {

	public Logger logger = LogManager.getLogger("com.elbeno.xbrl.formula");

	private FlFormulaProcessor fp = null;
	
	/**
	 * Current bound value of each variable, keyed by the variable name
	 */
	private HashMap<QName, Object> variableValuesSet = new HashMap<QName, Object>();

	public FlVariableResolver(FlFormulaProcessor fp) {
		this.fp = fp;
	}

	public Object resolveVariable(QName aVarName) {
		Object bindInstance = variableValuesSet.get(aVarName);
		// A missing entry or a stored null both fall back to the processor's variable. If
		// evaluateVariable reports that it had to evaluate now, the exception is only printed, and
		// the value is still read below.
		if(bindInstance == null) {
			FlVariable var = fp.searchVariable(aVarName);
			try {
				if (var.evaluateVariable())
					throw new FormulaRuntimeException("Variable " + aVarName.toString() + " has not been evaluated before");

			} catch (FormulaRuntimeException e) {
				e.printStackTrace();
			}
			// For a sequence-bound variable this is the whole evaluated sequence; otherwise it is
			// the item last taken with next.
			bindInstance = var.getLastReturnedValue();
		}
		if(LogUtils.isEnabledFor(logger,Level.TRACE)) {
			try {
				logger.log(Level.TRACE,"Variable read: "+aVarName.getLocalPart()+" Value is: "+(bindInstance==null? "null" : new String (XmlFormater.format(bindInstance))));
			} catch (IOException e) {
			}
		}
		return bindInstance;
	}

	public void clear() {
		variableValuesSet.clear();
	}
	
	public void put(QName key, Object value) {
		variableValuesSet.put(key, value);
	}

	/**
	 * Declares every known variable on the given compiler
	 * @param compiler
	 */
	public void declareVariables(XPathCompiler compiler) {
		net.sf.saxon.s9api.QName s9qn = null;
		final Iterator<QName> itNames = this.getVariableNames();
		while (itNames.hasNext()) {
			QName qn = itNames.next();
			s9qn = new net.sf.saxon.s9api.QName(qn);
			compiler.declareVariable(s9qn);
		}
	}

	@SuppressWarnings("unchecked")
	public void bindVariableValues(XPathSelector selector) {
		net.sf.saxon.s9api.QName s9qn = null;
		final Iterator<QName> itNames = this.getVariableNames();
		while (itNames.hasNext()) {
			QName qn = itNames.next();
			// The cast needs every stored value to be an XdmValue; a single XdmItem also passes
			// because it is one.
			XdmValue values = (XdmValue) this.resolveVariable(qn);
			s9qn = new net.sf.saxon.s9api.QName(qn);
			try {
				// A failure is printed, and the loop goes on to the next name.
				selector.setVariable(s9qn, values);
			} catch (SaxonApiException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes over the values of the variables of the given resolver; all of them must already be known here
	 * @param resolver
	 */
	public void checkVariablesFrom(XBRLVariableResolver resolver) {
		for (Iterator<QName> it = resolver.getVariableNames(); it.hasNext();) {
			final QName qn = (QName) it.next();
			// Only names already present are accepted, so the names put here first fix the full
			// set.
			if(!variableValuesSet.containsKey(qn))
				throw new RuntimeException("Attempt to add variables to a compiled resource");
			variableValuesSet.put(qn, resolver.resolveVariable(qn));
		}
	}

	public Iterator<QName> getVariableNames() {
		return variableValuesSet.keySet().iterator();
	}

}
