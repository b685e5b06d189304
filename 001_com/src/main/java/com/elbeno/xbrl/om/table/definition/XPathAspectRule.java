package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

/**
 * Aspect rule whose value is computed from the XPath expression
 * held in the select attribute of the rule element.
 * 
 *
 */
public class XPathAspectRule implements ContextComponentRuleInterface {

	public final static QName resourceName=new QName("http://xbrl.org/2008/formula","occXpath","formula");
	
	private String xpath;

	/**
	 * Instantiates a new XPath aspect rule.
	 *
	 * @param node the node
	 * @param parent the parent
	 */
	public XPathAspectRule(XdmNode node,XBRLRuleNode parent) {
		// Only the first select attribute is read, and it is kept as text. It is compiled again on
		// every getValue call, not here.
		XdmSequenceIterator it=node.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("select"));
		xpath=it.next().getStringValue();
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.table.definition.ContextComponentRuleInterface#getValue(com.elbeno.xbrl.om.table.structural.XBRLStructuralTable)
	 */
	@Override
	public XdmValue getValue(XBRLStructuralTable eTable) {
		LinkedList<QName> vars=new LinkedList<QName>();
        // The compiler gets an empty vars list. The bind calls below then work from whatever the
        // compiler leaves in it.
        XPathExecutable xPathExecutable=XBRLTableProcessor.compileFormulaExpression(xpath, eTable.getTableDefinition(), eTable.getTableDefinition().getParameterNames(), vars);
		// A null from compilation, or a SaxonApiException from evaluation, makes the method return
		// null, so callers must handle a null value.
		if (xPathExecutable!=null) {
			XPathSelector selector=xPathExecutable.load();
			// Both bind calls share this one copy, in this order, so the second call sees what the
			// first left in the list.
			LinkedList<QName> vr=new LinkedList<QName>(vars);
			eTable.bindVariablesToParameters(selector,vr);
			eTable.bindVariablesToFormulaParameters(selector,vr);
			try {
				return selector.evaluate();
			} catch (SaxonApiException e) {
				//ignored
			}
		}
		return null;
	}

	/**
	 * There is no per-node state to clear; the expression text is the only field.
	 */
	@Override
	public void resetNode() {
	}

}
