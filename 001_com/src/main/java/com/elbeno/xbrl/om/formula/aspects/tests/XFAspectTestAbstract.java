/*
 * Shared helpers for aspect tests that hold a formula processor. One method detects when either
 * compared value is a sequence, and another unwraps a value into its fact. Two more remove
 * dimensional content from a segment or scenario, one working on XDM child nodes and one on
 * XMLFragment elements.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

public abstract class XFAspectTestAbstract implements XFAspectTestInterface {
	private static final Logger log = Logger.getLogger(XFAspectTestAbstract.class);
	
	protected XBRLFormulaProcessor fp;
	protected XFAspectTestAbstract(XBRLFormulaProcessor fp) {
		this.fp = fp;
	}
	
	protected boolean checkSequences(XdmValue var1, XdmValue var2) {
		// True when either value holds more than one item; empty or single-item values give false.
		if (var1.size() > 1 || var2.size() > 1)
			return true;
		else return false;
	}

	protected XBRLFact getFact(XdmValue var) {
		// Precondition: var must be a node or a one-item sequence holding a node, otherwise a cast
		// fails.
		if (var instanceof XdmValue && var.size() == 1)	
			var = (XdmNode) var.itemAt(0);
		XdmNode node = (XdmNode) var;
		return (XBRLFact) node.getUnderlyingNode();
	}
	
	protected XdmValue getRemainder(XdmValue dimsCont) {
		LinkedList<XdmNode> parts = new LinkedList<XdmNode>();
		if (dimsCont != null) {
			// Only element children of the node are kept, and those in the xbrldi namespace are
			// dropped; a null input yields an empty value.
			for (XdmSequenceIterator sIter = ((XdmNode)dimsCont).axisIterator(Axis.CHILD); sIter.hasNext();) {
				XdmNode e = (XdmNode) sIter.next();
				// keep only non-dimensional child elements
				if (e.getNodeKind() == XdmNodeKind.ELEMENT &&
						!"http://xbrl.org/2006/xbrldi".equals(e.getNodeName().getNamespaceURI())) 
					parts.add(e);
			}
		}
		return new XdmValue(parts);
	}
	
	protected List<XMLFragment> removeXDT(XBRLDimensionsContainer element) {
		LinkedList<XMLFragment> parts = new LinkedList<XMLFragment>();
		if (element != null) {
			// Drops explicit and typed member elements by comparing QNames and keeps everything
			// else in order; a null container gives an empty list.
			for (XMLFragment e : GeneralIterable.asIterator(element.getElements())) {
				if (!e.getNodeName().equals(XDTProcessor.explicitMemberContainerQName) &&
						!e.getNodeName().equals(XDTProcessor.typedMemberContainerQName))
					parts.add(e);
			}
		}
		return parts;
	}

	/**
	 * Holder for a check outcome: retValue is the answer to return when doCheck is false.
	 */
	static class CheckVarsResult {
		boolean retValue;
		boolean doCheck;
	}

	public abstract void clear();

	public abstract Aspect getAspect();
}
