package com.elbeno.xbrl.om.formula.errors;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.trans.XPathException;

/**
 * Validation exception for the xbrlve:unresolvedDependency error
 *
 */
public class XFxbrlveUnresolvedDependency extends XFValidationException {
	/**
	 * This is a Saxon QName, not a javax one. It stays null unless the name-based constructor set
	 * it.
	 */
	private QName varName = null;
	private String xpathExpression = null;
	private static final long serialVersionUID = 4761313162281419772L;

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveUnresolvedDependency (QName varName, String xpathExpression) {
		// The variable name and the expression fill the first and second placeholders of the
		// pattern.
		super(new javax.xml.namespace.QName("http://xbrl.org/2008/variable/error", "unresolvedDependency", "xbrlve"), String.format(Messages.getString("XFxbrlveUnresolvedDependency"), varName, xpathExpression));
		this.varName = varName;
		this.xpathExpression = xpathExpression;
	}

	/**
	 * Instantiate a validation exception
	 */
	public XFxbrlveUnresolvedDependency (XPathException ex, String xpathExpression) {
		// This form takes the second pattern, filled with the XPath message and the expression. It
		// keeps ex as the cause and leaves varName null.
		super(new javax.xml.namespace.QName("http://xbrl.org/2008/variable/error", "unresolvedDependency", "xbrlve"), String.format(Messages.getString("XFxbrlveUnresolvedDependency2"), ex.getMessage(), xpathExpression), ex);
		this.xpathExpression = xpathExpression;
	}

	/**
	 * Get the variable name associated with the compile error if any
	 */
	public QName getVariable() {
		// Null when built from an XPathException, since no variable name is known then.
		return this.varName;
	}
	
	/**
	 * Get the expression associated with the compile error
	 */
	public String getExpression() {
		return this.xpathExpression;
	}
}
