/*
 * Parses an explicit dimension aspect rule: the superclass binds and checks the dimension as type
 * 1, and the constructor throws an incomplete-aspect-rule error if that failed. It then scans the
 * child elements to choose a static member QName, a member XPath expression, or omit. getMember
 * resolves the member once and caches it in resolvedQName until resetNode, evaluating any
 * expression against the table's parameters; the two-argument getMember pairs the result with the
 * dimension.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

public class DimensionExplicitRule extends DimensionCommonAspectRule implements
	ExplicitDimensionAspectInterface {

    /**
     * Element name of the explicit dimension rule resource in the formula namespace.
     */
    public static final QName resourceName = new QName(
	    "http://xbrl.org/2008/formula", "explicitDimension", "formula");

    public static final QName member = new QName(
	    "http://xbrl.org/2008/formula", "member", "formula");
    public static final QName omit = new QName("http://xbrl.org/2008/formula",
	    "omit", "formula");
    public static final QName qname = new QName(
	    "http://xbrl.org/2008/formula", "qname", "formula");
    public static final QName qnameExpression = new QName(
	    "http://xbrl.org/2008/formula", "qnameExpression", "formula");
    /**
     * Saxon forms of the names, so the constructor can compare them directly with the child node
     * names.
     */
    private static net.sf.saxon.s9api.QName _member = XMLTools.saxonQName(member);
    private static net.sf.saxon.s9api.QName _omit = XMLTools.saxonQName(omit);
    private static net.sf.saxon.s9api.QName _qname = XMLTools.saxonQName(qname);
    private static net.sf.saxon.s9api.QName _qnameExpression = XMLTools
	    .saxonQName(qnameExpression);

    private enum ActionType {
	UNDEFINED, OMIT, STATIC, EXPRESSION
    }

    /**
     * Set by the last matching child in document order; for example, a member child followed by an
     * omit child leaves OMIT.
     */
    private ActionType action = ActionType.UNDEFINED;
    private String expression = null;
    private QName memberqname = null;

    private QName resolvedQName = null;

    public DimensionExplicitRule(XBRLRuleNode node, XdmNode aspectRuleNode)
	    throws XTValidationException {
	// 1: explicit dimension
	super(1, node, aspectRuleNode);
	if (bThrowDimensionError) {
	    throw new XTxbrlteIncompleteAspectRule(node.getProcessor()
		    .getSpecificationVersion(), node);
	}
	XdmSequenceIterator it = aspectRuleNode.axisIterator(Axis.CHILD);
	while (it.hasNext()) {
	    XdmNode child = (XdmNode) it.next();
	    net.sf.saxon.s9api.QName nodeName = child.getNodeName();
	    if (_member.equals(nodeName)) {
		XdmSequenceIterator membersit = child.axisIterator(Axis.CHILD);
		while (membersit.hasNext()) {
		    XdmNode member = (XdmNode) membersit.next();
		    net.sf.saxon.s9api.QName memberNodeName = member.getNodeName();
		    if (_qname.equals(memberNodeName)) {
			// The member text is resolved as a QName against the namespaces in scope on the member
			// node and is checked at once to be a concept.
			memberqname = XMLTools.javaxQName(
				member.getStringValue(), member);
			node.getProcessor().checkValidQNameIsConcept(
				memberqname);
			action = ActionType.STATIC;
		    } else if (_qnameExpression.equals(memberNodeName)) {
			this.expression = member.getStringValue();
			action = ActionType.EXPRESSION;
		    }
		}
	    } else if (_omit.equals(nodeName)) {
		action = ActionType.OMIT;
	    }
	}
    }

    /**
     * Compiles the expression with the table definition's parameter names, binds both the plain
     * and the formula parameters, and evaluates it to a single item whose underlying value is
     * taken as a QName; a Saxon failure is rethrown as a runtime exception that wraps validation
     * code 530.
     */
    private QNameValue prepareMember(XBRLStructuralTable table) {
	XBRLTable xbrlTable = table.getTableDefinition();
	Vector variables = new Vector();
	XPathSelector xpath = XBRLTableProcessor.compileFormulaExpression(
		expression, xbrlTable, table.getTableDefinition()
			.getParameterNames(), variables).load();
	try {
	    table.bindVariablesToParameters(xpath, variables);
	    table.bindVariablesToFormulaParameters(xpath, variables);
	    XdmItem resultValue = xpath.evaluateSingle();
	    return (QNameValue) resultValue.getUnderlyingValue();
	} catch (SaxonApiException e) {
	    throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
	}
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	// Shows the static member when there is one, otherwise the expression text, which is null for
	// an omit rule.
	sb.append("Explicit dimension aspect rule "
		+ XMLTools.qnameToString2(dimension) + " => "
		+ (this.memberqname == null ? expression : XMLTools
			.qnameToString2(memberqname)));

	return sb.toString();
    }

    public QName getStaticMember() {
	return memberqname;
    }

    public QName getMember(XBRLStructuralTable table)
	    throws XTValidationException {
	// The expression result is passed through checkValidQNameIsConcept and its return value
	// becomes the cached member; an OMIT result of null is not kept and is recomputed on the next
	// call.
	if (resolvedQName == null) {
	    switch (action) {
	    case STATIC:
		resolvedQName = memberqname;
		break;
	    case EXPRESSION:
		QNameValue qnv = prepareMember(table);
		resolvedQName = parentRule.getProcessor()
			.checkValidQNameIsConcept(XMLTools.javaxQName(qnv));
		break;
	    case OMIT:
		resolvedQName = null;
		break;
	    // UNDEFINED, meaning neither a member nor an omit child was found, ends here as an
	    // incomplete aspect rule.
	    default:
		throw new XTxbrlteIncompleteAspectRule(parentRule
			.getProcessor().getSpecificationVersion(), parentRule);
	    }
	}
	return resolvedQName;
    }

    public Object getAspectClashIdentity() {
	return getDimension();
    }

    public int getAspectType() {
	return 32;
    }

    @Override
    public int getMembersCount() {
	return 1;
    }

    /**
     * Reset the node : clears the resolved member.
     * 
     */
    @Override
    public void resetNode() {
	// Without this, an expression member computed for one table would be reused for the next.
	resolvedQName = null;
    }

    /**
     * cellHeaders is ignored; the member is null when the rule omits the dimension.
     */
    @Override
    public DimensionAndMemberQNamesPair getMember(XBRLStructuralTable table,
	    CellHeader[] cellHeaders) throws XTValidationException {
	DimensionAndMemberQNamesPair val = new DimensionAndMemberQNamesPair(
		getDimension(), getMember(table));
	return val;
    }

    public void clear() {
	resolvedQName = memberqname = null;

	action = null;

	expression = null;
    }

}
