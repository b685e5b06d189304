/*
 * Base for formula aspect rules. On construction it finds the rule's source variable name by
 * reading a source attribute on the rule element, then on its ancestors up to the enclosing
 * formula element. It also keeps that element's namespace list when the element is an XMLFragment.
 * An uncovered source is accepted only when the formula's implicitFiltering attribute is true or
 * 1. Subclasses then call checkVariableAsSource to confirm that the name refers to a fact variable
 * that may legally supply the aspect.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBindEmptySourceVariable;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeNonexistentSourceVariable;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeSequenceSAVConflicts;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class CommonAspectRule {

	/**
	 * Name of the variable that supplies aspect values, or the formula's uncovered QName, or null
	 * when no source attribute was found. It must start null, because getNearearestSource assigns
	 * it inside its loop only while it is still null.
	 */
	protected QName source = null;
	
	protected XBRLFormula formula;
	/**
	 * Namespace declarations of the rule element, taken only when its underlying node is an
	 * XMLFragment; otherwise this stays null.
	 */
	protected NamespaceBinding[] namespaces = null;
	
	public CommonAspectRule(XdmNode parent, XBRLFormula formula) throws XFxbrlfeIllegalUseOfUncoveredQName {
		// The search assigns the field itself and returns it, so this assignment repeats that
		// result. The search does not use formula, which is set only afterwards.
		source = getNearearestSource(parent);
		this.formula = formula;

		//firstly dump all the namespace definitions of the document
		NodeInfo uw = parent.getUnderlyingNode();
		if (uw instanceof XMLFragment){
			namespaces = ((XMLFragment)uw).getNamespaceList();
		}	
	}

	//in case the source concept variable is not defined in the current node. 
	//we should look into the parents and try to find one. 
	protected QName getNearearestSource(XdmNode node) throws XFxbrlfeIllegalUseOfUncoveredQName{
		net.sf.saxon.s9api.QName formula = XMLTools.saxonQName(XBRLFormula.formula);

		XdmNode currentNode = node;
		boolean recurse = true;
		// Reads the current node, then climbs. recurse turns false as soon as the parent reached
		// is the formula element, so that element is still read but nothing above it. Example: for
		// a rule two levels below the formula, up to three nodes are read: the rule, its parent
		// and the formula.
		while (source==null && currentNode != null){
			source = readSource(currentNode);
			currentNode = recurse ? currentNode.getParent() : null;
			recurse = (recurse && currentNode != null && !formula.equals(currentNode.getNodeName()));
		}
		
		// With no source found anywhere, null is returned and the uncovered check does not run.
		if (source == null) return source;
			
		QName uncov = new QName("http://xbrl.org/2008/formula", "uncovered");
		if (source.equals(uncov)){
			//the formula node...
			currentNode = node;
			// Walks from the node itself to its formula ancestor, whose implicitFiltering
			// attribute decides whether uncovered is allowed.
			while (currentNode != null && !formula.equals(currentNode.getNodeName())){
				currentNode = currentNode.getParent();
			}
			net.sf.saxon.s9api.QName impl = new net.sf.saxon.s9api.QName("implicitFiltering");
			XdmSequenceIterator uncovd  = currentNode.axisIterator(Axis.ATTRIBUTE,impl);
			try {
				XdmNode implAtt = (XdmNode)uncovd.next();
				Object implVal = implAtt.getTypedValue().getUnderlyingValue();
				String implStr = implAtt.getStringValue().trim();
				// A schema-typed boolean is used as it is. An untyped value counts as true only
				// for the literal strings true or 1, so false, 0 or anything else throws the
				// uncovered error.
				boolean t = (implVal instanceof BooleanValue) ? ((BooleanValue)implVal).effectiveBooleanValue() : ("true".equals(implStr) || "1".equals(implStr));
				if (!t){
					throw new XFxbrlfeIllegalUseOfUncoveredQName(node);
				}
			} catch (SaxonApiException e) {
				// A typing failure is printed and ignored, so the uncovered source is kept.
				e.printStackTrace();
			}
		}
		
		return source;
	}
	
	
	/**
	 * Returns the source attribute of this node alone as a QName, or null if the node has none.
	 */
	private QName readSource(XdmNode node){
		net.sf.saxon.s9api.QName source = XMLTools.saxonQName(XBRLFormula.source);
		XdmSequenceIterator sourceAtt  = node.axisIterator(Axis.ATTRIBUTE,source);
		if (! sourceAtt.hasNext()) return null;
		XdmNode attribute = (XdmNode)sourceAtt.next();
		
		//if it is possible to assess as a type, we proceed this way
		try {
			XdmValue qnm  = attribute.getTypedValue();
			// A typed QName value already has its namespace resolved, so it is converted directly.
			if (qnm.getUnderlyingValue() instanceof QNameValue)
				return XMLTools.javaxQName((QNameValue)qnm.getUnderlyingValue()); 
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		//otherwise, we read it.
		QName qnam = XMLTools.javaxQName(attribute.getStringValue(),node);
		//We look for a definition of a prefix for the empty ns

		XdmSequenceIterator namespaceIt  = node.axisIterator(Axis.NAMESPACE);
		// A namespace node with an empty local part is the default namespace declaration. If the
		// parsed name carries that namespace, it is rebuilt with no namespace, so an unprefixed
		// source names a variable with no namespace.
		while (namespaceIt.hasNext()) {
			XdmNode namespace = (XdmNode)namespaceIt.next();
			if ("".equals(namespace.getUnderlyingNode().getLocalPart())){
				String uri = namespace.getUnderlyingNode().getStringValue();
				if (qnam.getNamespaceURI().equals(uri)){
					qnam = new QName("",qnam.getLocalPart());
					break ;
				}
			}
		}
		return qnam;
	}
	
	//COMMON VALIDATION CODE

	
	protected void checkVariableAsSource(XdmNode docRoot, Aspect aspect) throws XFValidationException{
		// There is nothing to check without a source or when the source is uncovered.
		if (source == null || XBRLFormula.uncovered.equals(source)) return ;

		XBRLVariableFormulaEvaluable rs = formula.getVariableResource(source);

		// The existence and type test runs before the cast below. A missing variable, or one that
		// is not a fact variable, therefore reports a nonexistent source.
		if (rs == null || !(rs instanceof XBRLVariableFact))
			throw new XFxbrlfeNonexistentSourceVariable(docRoot, source);

		if ((rs instanceof XBRLVariableFact) && ((XBRLVariableFact)rs).bindAsEmpty(formula)) 
			throw new XFxbrlfeBindEmptySourceVariable(docRoot, source);			

		// A variable bound as a sequence cannot supply an aspect that the formula covers for that
		// variable.
		if (rs.isBindAsSequence() && formula.isCovered(source, aspect)){
			throw new XFxbrlfeSequenceSAVConflicts(docRoot, source);
		}
	}

}
