/*
 * Resolves the concept aspect of a formula-style rule from either a fixed QName or a QName-valued
 * XPath expression found in the rule's XML. The constructor picks the strategy. getConcept
 * evaluates that strategy against a structural table and caches the answer, and resetNode drops
 * the cache so the next call evaluates again.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

public class ConceptAspectRule implements ConceptAspectInterface {

	public static final QName resourceName = new QName("http://xbrl.org/2008/formula", "concept", "formula");
	
	private static final int ERROR = -1;
	private static final int QNAME = 2;
	private static final int EXPRESSION = 3;
	
	/**
	 * Stays ERROR when there is no qnameExpression child and no qname child was read successfully;
	 * the constructor then throws.
	 */
	private int strategy = ERROR;
	
	private String expression = null;
	private QName conceptqname = null;
	private QName resolvedConceptName = null;
	private XBRLRuleNode parentRule;

	public ConceptAspectRule(XBRLRuleNode parent, XdmNode nxdmnd) throws XTValidationException {
		this.parentRule = parent;
		net.sf.saxon.s9api.QName qnameQName;
		qnameQName = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "qname");
		XdmSequenceIterator qnameit = nxdmnd.axisIterator(Axis.CHILD, qnameQName);
		if (qnameit.hasNext()) {
			XdmNode qnamend = (XdmNode) qnameit.next();
			try {
				conceptqname = XMLTools.javaxQName((QNameValue) qnamend.getTypedValue().getUnderlyingValue());
				parent.getProcessor().checkValidQNameIsConcept(conceptqname);
				strategy = QNAME;
			} catch (SaxonApiException e) {
				e.printStackTrace();
			}
		}
		net.sf.saxon.s9api.QName qnameExpQName = new net.sf.saxon.s9api.QName("http://xbrl.org/2008/formula", "qnameExpression");
		XdmSequenceIterator qnameexpit = nxdmnd.axisIterator(Axis.CHILD, qnameExpQName);
		// This is checked after the qname child, so when both children are present the expression
		// strategy wins.
		if (qnameexpit.hasNext()) {
			expression = qnameexpit.next().getStringValue();
			strategy = EXPRESSION;
		}
		if (strategy == ERROR)
			throw new XTxbrlteIncompleteAspectRule(parent.getProcessor().getSpecificationVersion(),parent);
	}

	@Override
	public QName getConcept(XBRLStructuralTable table) throws XTValidationException {
		if (resolvedConceptName != null) {
			return resolvedConceptName;
		} else {
			switch (strategy) {
			case QNAME:
				resolvedConceptName = conceptqname;
				break;
			// Compiles the expression against the table definition and its parameter names, binds
			// the table and formula parameters, casts the single result to a QName and checks that
			// it names a concept.
			case EXPRESSION:
				Vector xpaths = new Vector<>();
				XPathExecutable exec = XBRLTableProcessor.compileFormulaExpression(expression,  table.getTableDefinition(), 
						table.getTableDefinition().getParameterNames(), xpaths);
				// When compilation yields no executable, nothing is cached and null is returned,
				// so a later call compiles again.
				if (exec != null) {
					XPathSelector xps = exec.load();
					try {
						Vector trpaths = new Vector<>(xpaths);
						table.bindVariablesToParameters(xps, trpaths);
						table.bindVariablesToFormulaParameters(xps, trpaths);
						QNameValue qname = (QNameValue) xps.evaluateSingle().getUnderlyingValue();
						javax.xml.namespace.QName qname2 = XMLTools.javaxQName(qname);
						
						QName checkedName = parentRule.getProcessor().checkValidQNameIsConcept(qname2);
						// The concept's own QName from the container is cached, not the evaluated
						// one.
						resolvedConceptName = parentRule.getProcessor().getContainer().getConcept(checkedName).getQName();
					} catch (SaxonApiException e) {
						throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
					}
				}
				break;
			}
		}
		return resolvedConceptName;
	}

	@Override
	public String toString() {
		// An unresolved expression is shown as text because evaluating it needs a table. In every
		// other case getConcept(null) returns the fixed or cached name without touching the table.
		if (strategy == EXPRESSION && resolvedConceptName == null)
			return "Concept aspect " + expression;
		try {
			return "Concept aspect " + XMLTools.qnameToString2(getConcept(null));
		} catch (XTValidationException e) {
			return "Concept aspect " + e.toString();
		} catch (XTRuntimeException e) {
			return "Concept aspect " + e.toString();			
		}
	}

	@Override
	public Object getAspectClashIdentity() {
		return CommonAspectRule.CONCEPT;
	}

	@Override
	public int getAspectType() {
		return CommonAspectRule.CONCEPT;
	}

	@Override
	public QName getMember(XBRLStructuralTable table, CellHeader[] headers) throws XTValidationException {
		// The headers play no part; the member is the rule's single concept.
		return getConcept(table);
	}

	@Override
	public void resetNode() {
		resolvedConceptName = null;
	}

	@Override
	public void clear() {
		conceptqname = null;
		expression = null;
		parentRule = null;
		resolvedConceptName = null;
	}
}
