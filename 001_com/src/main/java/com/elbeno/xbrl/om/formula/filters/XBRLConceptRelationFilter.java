/*
 * Compiles a concept-relation filter into one XPath test by filling #placeholders in a template
 * with snippets read from the resource. The snippets are the source concept (from qname,
 * qnameExpression or variable), linkrole, arcrole, axis, generations and the test attribute. Each
 * getter returns either usable XPath text or an XPath comment "(: ... :)" when the element is
 * missing or reading it fails. Because of this, compileFilter always returns true, and any problem
 * only shows up in the term text. The filter is never DTS-only and gives no distinct DTS values.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Collection;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;

/**
 * Concept Relation Filter. Matches facts whose concept is related to a
 * "source" concept in the DTS on the <code>linkrole</code> and
 * <code>arcrole</code>, along the <code>axis</code>, up to the given number
 * of <code>generations</code>. <br/>
 */
public class XBRLConceptRelationFilter extends XBRLConceptFilterAbstract {

	private static final long serialVersionUID = 6634332246707639091L;

	/** test **/
	public static final QName test = new QName("test"); //$NON-NLS-1$

	/** XBRL resource name **/
	public static final QName resourceName = new QName("http://xbrl.org/2010/filter/concept-relation", "conceptRelation", XBRLNamespaceContext.fixRemoveRSPrefix(XBRLNamespaceContext.getStaticPrefix("http://xbrl.org/2010/filter/concept-relation"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public XBRLConceptRelationFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor, resource);

		try {
			compileFilter();
		} catch (XFValidationException e) {
			if (LogUtils.isEnabledFor(processor.getContainer().log, Level.WARN)) {
				processor.getContainer().log.warn("Compilation problems on filter: " + e.getMessage()); //$NON-NLS-1$
			}
		}
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	boolean compileFilter(Collection<net.sf.saxon.s9api.QName> validationErrors) throws XFValidationException {

		// The expression text is built up in this variable and then rewritten one placeholder at a
		// time.
		String e;

		String sourceQname = getSourceXPath();

		String linkrole = getLinkroleXPath();
		String arcrole = getArcroleXPath();
		String axis = getAxis();
		/*
		 * If the axis contains -or-self (OR self) then the current node is
		 * matched as well...
		 */
		String generations = getGenerations();
		String test = getTest();

		// The template has three alternatives joined by "or". The first matches if any
		// relationship found along the axis (with "-or-self" removed) passes #test and has this
		// fact's concept at its far end: the from-concept for ancestor or parent axes, and the
		// to-concept for all others. The second covers sibling axes when the source has no parent:
		// it matches other root concepts that have children. The third covers "-or-self" axes: it
		// matches the source concept itself, or, when the source is the xfi:root QName, every root
		// concept that has children.
		e = "((some $relationship in _rs__xfi:concept-relationships( #source, #linkrole, #arcrole, _rs__fn:replace(#axis,'-or-self',''), #generations) " + "satisfies ($relationship[#test] and " + "(_rs__fn:node-name(.) eq (if (matches(#axis,'ancestor|parent')) then _rs__xfi:relationship-from-concept($relationship) else _rs__xfi:relationship-to-concept($relationship))))) " + "or (_rs__fn:starts-with(#axis,'sibling') and " + "_rs__fn:empty( _rs__xfi:concept-relationships( #source, #linkrole, #arcrole, 'parent', 1)) and " + "_rs__fn:empty( _rs__xfi:concept-relationships( _rs__fn:node-name(.), #linkrole, #arcrole, 'parent', 1)) and " + "_rs__fn:exists( _rs__xfi:concept-relationships( _rs__fn:node-name(.), #linkrole, #arcrole, 'child', 1)) and " + "(_rs__fn:node-name(.) ne #source)) " + "or (_rs__fn:ends-with(#axis,'-or-self') and ( if ( QName('http://www.xbrl.org/2008/function/instance','root') eq #source) then " + "(_rs__fn:empty( _rs__xfi:concept-relationships( _rs__fn:node-name(.), #linkrole, #arcrole, 'parent', 1)) and " + "_rs__fn:exists( _rs__xfi:concept-relationships( _rs__fn:node-name(.), #linkrole, #arcrole, 'child', 1)))" + " else (_rs__fn:node-name(.) eq #source) )))"; //$NON-NLS-1$

		// quoteReplacement is needed because inserted snippets can contain "$", as in the variable
		// form "_rs__fn:node-name($v)", which replaceAll would otherwise read as a group
		// reference. Each call rewrites the whole string, so a snippet inserted earlier that
		// contains a later placeholder name is rewritten too.
		e = e.replaceAll("\\#source", Matcher.quoteReplacement(sourceQname)); //$NON-NLS-1$
		e = e.replaceAll("\\#linkrole", Matcher.quoteReplacement(linkrole)); //$NON-NLS-1$
		e = e.replaceAll("\\#arcrole", Matcher.quoteReplacement(arcrole)); //$NON-NLS-1$
		// The axis arrives already quoted, for example 'child-or-self'; in the template,
		// fn:replace turns it into 'child' for concept-relationships, while ends-with still sees
		// the full text.
		e = e.replaceAll("\\#axis", Matcher.quoteReplacement(axis)); //$NON-NLS-1$
		e = e.replaceAll("\\#generations", Matcher.quoteReplacement(generations)); //$NON-NLS-1$
		e = e.replaceAll("\\#test", Matcher.quoteReplacement(test)); //$NON-NLS-1$

		xpathTerm = e;

		return true;
	}

	/**
	 * When the test attribute is absent, "true()" is used, so the relationship predicate in the
	 * template accepts every relationship.
	 */
	private String getTest() {

		String test = getAttributeValue(XBRLConceptRelationFilter.test);
		if (test != null) {
			return test;
		}

		return "true()"; //$NON-NLS-1$
	}

	/**
	 * Returns an explicit generations value as unquoted text, so it acts as a numeric literal.
	 * Otherwise it derives a default from the quoted axis after stripping a trailing "-or-self'".
	 * Example: 'descendant-or-self' becomes 'descendant', which gives "0"; 'sibling-or-self'
	 * becomes 'sibling', which gives "1".
	 */
	private String getGenerations() {
		XPathOnXMLFragment xpath = getXPath();

		XdmValue generationsArrayIterator = xpath.evaluateList("_rs__crf:generations"); //$NON-NLS-1$
		if (generationsArrayIterator != null && generationsArrayIterator.size() > 0) {
			try {
				Sequence generations = generationsArrayIterator.getUnderlyingValue();
				return generations.head().getStringValue();
			} catch (XPathException e1) {
				return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// Default number of generations depends on the axis...
			String axis = getAxis();
			/*
			 * Check for the -or-self case, which we have to trap for as the
			 * following only works on non -or-self cases...
			 */
			if (axis.endsWith("-or-self'")) //$NON-NLS-1$
				axis = axis.substring(0, axis.length() - "-or-self'".length()) + "'"; //$NON-NLS-1$ //$NON-NLS-2$

			// The single-step axes default to 1 generation; the ancestor, descendant and
			// sibling-or-descendant axes default to 0.
			if ("'sibling'".equals(axis) || "'child'".equals(axis) || "'parent'".equals(axis)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return "1"; //$NON-NLS-1$
			} else if ("'ancestor'".equals(axis) || "'descendant'".equals(axis) || "'sibling-or-descendant'".equals(axis)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return "0"; //$NON-NLS-1$
			}

			// Any other axis text, including the not-found comment from getAxis, leaves an XPath
			// comment in place of a number.
			return "(: undefined :)"; //$NON-NLS-1$

		}
	}

	/**
	 * Returns the first crf:axis value wrapped in single quotes, so it is inserted as a string
	 * literal; getGenerations relies on this quoting when it compares and strips suffixes.
	 */
	private String getAxis() {
		XPathOnXMLFragment xpath = getXPath();

		XdmValue axisArrayIterator = xpath.evaluateList("_rs__crf:axis"); //$NON-NLS-1$
		if (axisArrayIterator != null && axisArrayIterator.size() > 0) {
			try {
				Sequence axis = axisArrayIterator.getUnderlyingValue();
				return "'" + axis.head().getStringValue() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (XPathException e1) {
				return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			return "(: Unable to find #axis :)"; //$NON-NLS-1$
		}
	}

	/**
	 * A literal crf:arcrole is quoted as a string, while crf:arcroleExpression is inserted
	 * unquoted so it is evaluated as XPath; the literal form is checked first.
	 */
	private String getArcroleXPath() {

		XPathOnXMLFragment xpath = getXPath();

		XdmValue arcroleArrayIterator = xpath.evaluateList("_rs__crf:arcrole"); //$NON-NLS-1$
		if (arcroleArrayIterator != null && arcroleArrayIterator.size() > 0) {
			try {
				Sequence arcrole = arcroleArrayIterator.getUnderlyingValue();
				return "'" + arcrole.head().getStringValue() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (XPathException e1) {
				return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// Attempt to find the 'arcroleExpression' rather than 'arcrole'
			arcroleArrayIterator = xpath.evaluateList("_rs__crf:arcroleExpression"); //$NON-NLS-1$
			if (arcroleArrayIterator != null && arcroleArrayIterator.size() > 0) {
				try {
					Sequence arcrole = arcroleArrayIterator.getUnderlyingValue();
					return arcrole.head().getStringValue();
				} catch (XPathException e1) {
					return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				return "(: Unable to find #arcrole :)"; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Works the same way as the arcrole lookup: a quoted literal from crf:linkrole first, then the
	 * raw text of crf:linkroleExpression, then a not-found comment.
	 */
	private String getLinkroleXPath() {
		XPathOnXMLFragment xpath = getXPath();
		XdmValue linkroleArrayIterator = xpath.evaluateList("_rs__crf:linkrole"); //$NON-NLS-1$
		if (linkroleArrayIterator != null && linkroleArrayIterator.size() > 0) {
			try {
				Sequence linkrole = linkroleArrayIterator.getUnderlyingValue();
				return "'" + linkrole.head().getStringValue() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (XPathException e1) {
				return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// Attempt to find the 'linkroleExpression' rather than 'linkrole'
			linkroleArrayIterator = xpath.evaluateList("_rs__crf:linkroleExpression"); //$NON-NLS-1$
			if (linkroleArrayIterator != null && linkroleArrayIterator.size() > 0) {
				try {
					Sequence linkrole = linkroleArrayIterator.getUnderlyingValue();
					return linkrole.head().getStringValue();
				} catch (XPathException e1) {
					return "(: " + e1.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				return "(: Unable to find #linkrole :)"; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Tries the sources in a fixed order, qname, then qnameExpression, then variable, and returns
	 * the first one found as XPath text.
	 */
	private String getSourceXPath() {
		XPathOnXMLFragment xpath = getXPath();

		XdmValue qnameArrayIterator = xpath.evaluateList("_rs__crf:qname"); //$NON-NLS-1$
		if (qnameArrayIterator != null && qnameArrayIterator.size() > 0) {
			XdmNode qnode = (XdmNode) qnameArrayIterator.iterator().next();
			try {
				XdmValue typedValue = qnode.getTypedValue();
				QNameValue qname = (QNameValue) typedValue.getUnderlyingValue();
				return "_rs__fn:QName('" + qname.getNamespaceURI() + "','" + qname.getLocalName() + "')"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (SaxonApiException e) {
				// When the qname's typed value cannot be read, the error is printed and the method
				// falls through to the qnameExpression and variable forms.
				e.printStackTrace();
			}
		}

		qnameArrayIterator = xpath.evaluateList("_rs__crf:qnameExpression"); //$NON-NLS-1$
		if (qnameArrayIterator != null && qnameArrayIterator.size() > 0) {
			try {
				Sequence qnaner = qnameArrayIterator.getUnderlyingValue();
				return qnaner.head().getStringValue();
			} catch (XPathException e) {
				return "(: " + e.getMessage() + " :)"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// Try for 'variable'
		qnameArrayIterator = xpath.evaluateList("_rs__crf:variable"); //$NON-NLS-1$
		if (qnameArrayIterator != null && qnameArrayIterator.size() > 0) {
			XdmNode vnode = (XdmNode) qnameArrayIterator.iterator().next();
			// The element text is used as a variable name, so "v" becomes "_rs__fn:node-name($v)",
			// the name of the item bound to $v.
			return "_rs__fn:node-name($" + vnode.getStringValue() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return "(: Unable to find #source :)"; //$NON-NLS-1$
		}

	}

	/**
	 * The term can depend on variables and expressions, so this filter is never reported as
	 * resolvable from the DTS alone.
	 */
	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}

}
