/*
 * Compiles the cf:concept children of a concept-name filter into one XPath test that compares each
 * fact's node name with the listed names. Fixed qname children also fill the concepts list. Any
 * qnameExpression child empties that list and marks the filter as dynamic. The constructor runs
 * compilation at once and only logs an XFValidationException as a warning. The flags and the list
 * set during compilation then drive the rest of the class. filter and filterComplement look facts
 * up in a FactsListClassifier by concept, using the list instead of XPath. getToolTipText and
 * getFriendlyName show the list when the filter is static, or the raw XPath term when it is
 * dynamic.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.TextTools;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.apache.logging.log4j.Level;

public class XBRLConceptNameFilter extends XBRLConceptFilterAbstract implements XBRLFormulaConceptFilter, IFormulaOptimizableFilter {

	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/concept", "conceptName", "cf"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final long serialVersionUID = 434048369405294086L;

	/**
	 * Set during compilation: true until a qnameExpression child is found, and it then decides
	 * between the concept-list and raw-XPath forms of the display text.
	 */
	private boolean isDependantOnDTSOnly = false;

	/**
	 * Tracks whether every concept seen so far was a fixed qname; once false it stays false for
	 * the rest of compilation.
	 */
	private boolean isOptimizable = false;

	/**
	 * Holds the fixed concept names that filter, filterComplement and
	 * getAspectDistinctValuesFromDTS use; after a qnameExpression has been seen it stays empty.
	 */
	private LinkedList<QName> concepts = new LinkedList<QName>();

	public XBRLConceptNameFilter(XBRLFormulaProcessor processor, XBRLResource resource) {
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
	public boolean compileFilter(Collection<net.sf.saxon.s9api.QName> validationErrors) {
		StringBuilder sb = new StringBuilder();
		boolean multiple = false;

		XPathOnXMLFragment xpath = getXPath();

		// This local variable shadows the field of the same name, so the loop below must write to
		// this.concepts to reach the list.
		XdmValue concepts = xpath.evaluateList("cf:concept/cf:*[1]"); //$NON-NLS-1$

		// A single concept needs no outer brackets.

		// By default, we are dependent on the DTS (and not on any facts or other
		// XBRL resources)
		isDependantOnDTSOnly = true;
		// By default, unless a dynamic concept is found (qname expression) the
		// filter is optimizable
		isOptimizable = true;

		for (XdmSequenceIterator it = concepts.iterator(); it.hasNext();) {
			XdmNode node = (XdmNode) it.next();

			// The separator goes in before every concept after the first, so n concepts give n-1 "
			// or " joins and set multiple.
			if (sb.length() > 0) {
				// We have more than one concept so set the multiple flag
				sb.append(" or "); //$NON-NLS-1$
				multiple = true;
			}

			// The choice is made on the local name of the child element only: qname becomes a
			// literal fn:QName call, qnameExpression is pasted in as written, and any other name
			// adds nothing.
			if ("qname".equals(node.getUnderlyingNode().getLocalPart())) { //$NON-NLS-1$
				// This is a qname
				try {
					XdmValue qnval = node.getTypedValue();

					if (qnval.getUnderlyingValue() instanceof QNameValue) {
						QNameValue qn = (QNameValue) qnval.getUnderlyingValue();
						sb.append("(fn:node-name(.) eq fn:QName(\"" + qn.getNamespaceURI() + "\",\"" + qn.getLocalName() + "\"))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						QName conceptName = XMLTools.javaxQName(qn);
						// Example: children qname A, qnameExpression E, qname B add A, then the
						// list is cleared at E, and B is skipped because isOptimizable is now
						// false, so the list ends empty.
						if (isOptimizable) {
							// If the filter is still optimizable (no dynamic
							// references were discovered) append to the concept
							// list
							this.concepts.add(conceptName);
						}
					}
				} catch (SaxonApiException e) {
					e.printStackTrace();
				}

			} else if ("qnameExpression".equals(node.getUnderlyingNode().getLocalPart())) { //$NON-NLS-1$
				// This is a dynamic qnameExpression
				sb.append("(fn:node-name(.) eq " + node.getStringValue() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				// A name that is only known when the expression runs cannot be resolved from the
				// DTS alone, so both flags drop and the fixed names collected so far are
				// discarded.
				isDependantOnDTSOnly = false;
				// Filter no longer optimizable after dynamic reference found
				isOptimizable = false;
				this.concepts.clear();
			}
		}

		// With more than one concept, the 'or' terms are wrapped in another
		// pair of ()
		if (multiple) {
			// Example: two names give "(T1) or (T2)", which becomes "((T1) or (T2))" here; one
			// name stays "(T1)".
			sb.insert(0, "("); //$NON-NLS-1$
			sb.append(")"); //$NON-NLS-1$
		}

		xpathTerm = sb.toString();

		return true; // Compilation was successful
	}

	@Override
	public QName getConceptName() {
		// In the static case only the first listed name is returned, even when several concepts
		// were compiled.
		if (isDTSDependantOnly()) {
			return (QName) getAspectDistinctValuesFromDTS().iterator().next();
		} else {
			// In the dynamic case the XPath term is evaluated through the processor's helper, and
			// its result is cast to a QNameValue and converted to a javax QName.
			return XMLTools.javaxQName((QNameValue) getProcessor().getXPathHelper().evaluateNode(getXPathTerm(null)).getUnderlyingValue());
		}
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(this.getClass());
	}

	@Override
	public String getToolTipText() {
		StringBuilder txt = new StringBuilder();
		txt.append("<html><body><p>"); //$NON-NLS-1$
		txt.append(Messages.getString("XBRLConceptNameFilter.ToolTipFilterType")); //$NON-NLS-1$
		if (isDTSDependantOnly()) {
			txt.append("<br/>"); //$NON-NLS-1$
			txt.append(TextTools.textToHTML(populateStringBuilder()));
		} else {
			txt.append("<br/>"); //$NON-NLS-1$
			txt.append(Messages.getString("XBRLConceptNameFilter.dynamicConceptRefence")); //$NON-NLS-1$
			txt.append(TextTools.textToHTML(xpathTerm));
		}
		txt.append("</p></body></html>"); //$NON-NLS-1$

		return txt.toString();
	}

	@Override
	public String getFriendlyName() {
		StringBuilder sb = new StringBuilder();
		if (isDTSDependantOnly()) {
			sb.append(populateStringBuilder());
		} else {
			sb.append(xpathTerm);
		}
		return sb.toString();
	}

	private String populateStringBuilder() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (QName conceptQname : concepts) {
			if (!first) {
				// Example: concepts a:X and b:Y give "a:X", then a space, the localized OR word, a
				// newline, and "b:Y".
				sb.append(' ').append(Messages.getString("OR")).append('\n'); //$NON-NLS-1$
			}
			sb.append(XMLTools.qnameToString(conceptQname));
			first = false;
		}
		return sb.toString();
	}

	@Override
	public boolean isDTSDependantOnly() {
		return isDependantOnDTSOnly;
	}

	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return concepts;
	}

	@Override
	public boolean isOptimizable() {
		return isOptimizable;
	}

	@Override
	public void filterComplement(FactsListClassifier bucket, Set<XBRLFact> facts) {
		// An empty facts set here stands for "no selection yet", so it is first filled with every
		// fact in the bucket before the matches are taken out.
		if (facts.isEmpty()) {
			facts.addAll(bucket.getAllFacts());
		}

		Set<XBRLFact> complementFacts = new LinkedHashSet<XBRLFact>();

		if (concepts.size() > 1) {
			for (QName concept : concepts) {
				complementFacts.addAll(bucket.getByConcept(concept));
			}
		} else {
			// With one concept the bucket's set is used directly instead of being copied; it is
			// only read by removeAll. getFirst throws NoSuchElementException if the list is empty.
			complementFacts = bucket.getByConcept(concepts.getFirst());
		}

		facts.removeAll(complementFacts);
	}

	@Override
	public void filter(FactsListClassifier bucket, Set<XBRLFact> facts) {
		Set<XBRLFact> filteredFacts = new LinkedHashSet<XBRLFact>();

		// Several concepts are merged into one insertion-ordered set; with exactly one, the
		// bucket's own set is used and is only read below.
		if (concepts.size() > 1) {
			for (QName concept : concepts) {
				filteredFacts.addAll(bucket.getByConcept(concept));
			}
		} else {
			filteredFacts = bucket.getByConcept(concepts.getFirst());
		}

		// An empty input set is filled with the matches; otherwise it is narrowed to them.
		// Example: facts {f1,f2} and matches {f2,f3} leave {f2}.
		if (facts.isEmpty()) {
			facts.addAll(filteredFacts);
		} else {
			facts.retainAll(filteredFacts);
		}
	}
}
