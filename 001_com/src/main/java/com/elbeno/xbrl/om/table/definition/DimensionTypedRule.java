/*
 * Parses a typed dimension aspect rule: the superclass binds and checks the dimension as type 2,
 * and the constructor throws an incomplete-aspect-rule error if that failed. Child elements then
 * choose the member: xpath gives an expression, value gives a static node, omit drops it, and the
 * last such child wins. getMember computes the member node once per evaluation, holding it in
 * computedvalue until resetNode, and the two-argument getMember wraps it as an XMLFragment in the
 * rule's container, paired with the dimension.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteIncompleteAspectRule;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Vector;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;

public class DimensionTypedRule extends DimensionCommonAspectRule implements
	TypedDimensionAspectInterface {

    private enum ActionType {
	UNDEFINED, OMIT, STATIC, EXPRESSION
    }

    /**
     * Names in the formula namespace with no prefix; Saxon QName equality compares namespace and
     * local name only, so the prefix used in the document does not matter.
     */
    private static QName xpath = new QName("http://xbrl.org/2008/formula",
	    "xpath");

    private static QName omit = new QName("http://xbrl.org/2008/formula",
	    "omit");
    private static QName value = new QName("http://xbrl.org/2008/formula",
	    "value");

    private ActionType action = ActionType.UNDEFINED;
    private String expression = null;

    /**
     * Contains the original value given...
     */
    private XdmNode nvalue = null;

    /**
     * Member resolved for the current evaluation: the static value, the
     * evaluated expression, or null when omitted or not yet computed.
     */
    private XdmNode computedvalue = null;

    public DimensionTypedRule(XBRLRuleNode node, XdmNode aspectRuleNode)
	    throws XTValidationException {
	// 2: typed dimension
	super(2, node, aspectRuleNode);
	if (bThrowDimensionError) {
	    throw new XTxbrlteIncompleteAspectRule(node.getProcessor()
		    .getSpecificationVersion(), node);
	}
	XdmSequenceIterator it = aspectRuleNode.axisIterator(Axis.CHILD);
	while (it.hasNext()) {
	    XdmNode child = (XdmNode) it.next();
	    QName nodeName = child.getNodeName();
	    if (xpath.equals(nodeName)) {
		try {
		    // The expression is the string value of the first item of the xpath element; if
		    // reading it fails, the error is printed and expression stays null, yet the action is
		    // still set to EXPRESSION.
		    this.expression = child.getUnderlyingValue().head()
			    .getStringValue();
		} catch (XPathException e) {
		    e.printStackTrace();
		}
		this.action = ActionType.EXPRESSION;
	    } else if (value.equals(nodeName)) {
		// The first child node of the value element, whatever its kind, is kept as the static
		// member.
		nvalue = (XdmNode) child
			.axisIterator(Axis.CHILD).next();
		this.action = ActionType.STATIC;
	    } else if (omit.equals(nodeName)) {
		action = ActionType.OMIT;
	    }
	}
    }

    public Object getAspectClashIdentity() {
	return getDimension();
    }

    public int getAspectType() {
	return 32;
    }

    public XdmNode getMember(XBRLStructuralTable table)
	    throws XTValidationException {
	// The member is cached until resetNode. A null result, from OMIT, is not kept and is
	// recomputed on the next call. A failed evaluation throws.
	if (computedvalue == null) {
	    switch (action) {
	    case UNDEFINED:
		throw new XTxbrlteIncompleteAspectRule(parentRule
			.getProcessor().getSpecificationVersion(), parentRule);
	    case STATIC:
		computedvalue = this.nvalue;
		break;
	    case EXPRESSION:
		computedvalue = prepareMember(table);
		break;
	    case OMIT:
		computedvalue = null;
		break;
	    default:
		throw new XTxbrlteIncompleteAspectRule(parentRule
			.getProcessor().getSpecificationVersion(), parentRule);
	    }
	}
	return computedvalue;
    }

    /**
     * Same evaluation as the explicit rule: compile with the table definition's parameter names,
     * bind plain and formula parameters, evaluate to one item, here cast to an XdmNode; a Saxon
     * failure becomes a runtime exception that wraps code 530.
     */
    private XdmNode prepareMember(XBRLStructuralTable table) {
	XBRLTable xbrlTable = table.getTableDefinition();
	Vector variables = new Vector();
	XPathSelector xpath = XBRLTableProcessor.compileFormulaExpression(
		expression, xbrlTable, table.getTableDefinition()
			.getParameterNames(), variables).load();
	try {
	    table.bindVariablesToParameters(xpath, variables);
	    table.bindVariablesToFormulaParameters(xpath, variables);
	    XdmItem resultValue = xpath.evaluateSingle();
	    return (XdmNode) resultValue;
	} catch (SaxonApiException e) {
	    throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
	}

    }

    /**
     * In the STATIC case getMember is called with a null table, which is harmless because the
     * static branch never touches the table, but it does fill computedvalue; a validation
     * exception is appended to the text instead of being thrown.
     */
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("Typed Dimension Aspect Rule: dim=");
	sb.append(XMLTools.qnameToString2(getDimension()));
	try {
	    switch (action) {
	    case UNDEFINED:
		sb.append(" undefined");
		break;
	    case STATIC:
		sb.append(" member=");
		sb.append(getMember(null).getStringValue());
		break;
	    case EXPRESSION:
		sb.append(" evaluate=");
		sb.append(expression);
		break;
	    case OMIT:
		sb.append(" omit");
		break;
	    }
	} catch (XTValidationException e) {
	    sb.append(e.toString());
	}
	return sb.toString();

    }

    @Override
    public int getMembersCount() {
	return 1;
    }

    /**
     * Reset the node : clears the computed member.
     * 
     */
    @Override
    public void resetNode() {
	// Forces an expression member to be evaluated again for the next table.
	computedvalue = null;
    }

    @Override
    public DimensionAndFragmentMemberPair getMember(XBRLStructuralTable table,
	    CellHeader[] cellHeaders) throws XTValidationException {
	// cellHeaders is not used. A null member, from omit, becomes an empty
	// fragment in the container rather than a null member.
	XdmNode node = getMember(table);
	XMLFragment fragment = null;
	if (node != null) {
	    // The Saxon node's underlying node is cast to XMLFragment and copied into a fragment owned
	    // by the rule's container.
	    fragment = new XMLFragment(parentRule.getContainer(),
		    (XMLFragment) node.getUnderlyingNode());
	} else {
	    fragment = new XMLFragment(parentRule.getContainer());
	}
	return new DimensionAndFragmentMemberPair(getDimension(), fragment);
    }

    /**
     * Drops the static value, the computed member, the expression and the action.
     */
    public void clear() {
	computedvalue = nvalue = null;

	action = null;

	expression = null;
    }

}
