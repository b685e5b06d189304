/*
 * Shared base for formula dimension aspect rules. The constructor reads the rule node's
 * unqualified dimension attribute as a QName and looks that concept up in the formula's container.
 * The concept must be an item in the dimension-item substitution group, and its dimension type
 * must equal the one the subclass passes. When a check fails it sets bThrowDimensionError instead
 * of throwing, and the subclass reports its own error right after super returns. On success it
 * fills xdtproc and dim, which every later method needs: getContainer finds where a concept's
 * hypercubes put this dimension, and searchDimensionNode and removeFromContainer find and drop its
 * member element in a dimensions container.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.formula.XBRLFormula;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

public class DimensionCommonAspectRule extends CommonAspectRule {

	protected XDTProcessor xdtproc;
	protected XDTDimension dim;
	/**
	 * Set instead of thrown so each subclass can raise its own error type. DimensionExplicitRule
	 * passes type 1 and DimensionTypedRule passes type 2.
	 */
	protected boolean bThrowDimensionError=false;

	public DimensionCommonAspectRule(int dimensionType, XBRLFormula formula, 
			XdmNode node) throws XFxbrlfeIllegalUseOfUncoveredQName {
		super(node, formula);
		XdmSequenceIterator assispecAttrib=node.axisIterator(Axis.ATTRIBUTE,new QName("dimension"));
		if(!assispecAttrib.hasNext()) {
			// Missing dimension attrib in the rule here
            bThrowDimensionError=true;
		} else {
			try {
				XdmNode n=(XdmNode)assispecAttrib.next();
		        // The cast assumes the attribute's typed value is a QName; if Saxon cannot produce
		        // a typed value, the catch below flags the rule as badly used.
		        QNameValue qn=(QNameValue)n.getTypedValue().getUnderlyingValue();
		        javax.xml.namespace.QName concept=XMLTools.javaxQName(qn);
				XMLElementDefinition ed=formula.getContainer().getConcept(concept);
				// An unknown concept gives null, which fails the instanceof test, so it is flagged
				// the same way as a concept that is not a dimension item.
				if(!(ed instanceof XBRLItem) || !((XBRLItem)ed).isInSubstitutionGroup(XDTProcessor.dimensionItemQName)) {
					bThrowDimensionError=true;
				} else {
					if(xdtproc==null) {
						try {
							xdtproc=XDTProcessor.create(formula.getContainer());
						} catch (LicenseVerificationException e) {
							e.printStackTrace();
							return;
						} catch (XBRLValidationException e) {
							e.printStackTrace();
							return;
						}
					}
					dim=xdtproc.getDimension(concept);
					// Guards against, for example, a typed dimension named in an
					// explicit-dimension rule: the dimension's own type must match the type the
					// subclass passes.
					if(dim.getDimensionType()!=dimensionType) {
						bThrowDimensionError=true;
					}
				}
			} catch (SaxonApiException e) {
				e.printStackTrace();
				bThrowDimensionError=true;
			}
		}
	}

	/**
	 * Returns the context element of the first hypercube that uses this dimension, or -1 if none does.
	 */
	protected int getContainer(XMLElementDefinition ed) {
		int ret=-1;
		javax.xml.namespace.QName dimension=dim.getItem().getQName();
		XDTPrimaryItem pi=xdtproc.getPrimaryItem(ed.getQName());
		// Walks every base and then every hypercube use of the concept's primary item, and stops
		// at the first hypercube that declares this dimension. For example, if no hypercube in the
		// first base uses it but one in the second base places it in context element 4, the result
		// is 4.
		for(Iterator bases=pi.getBases();bases.hasNext();) {
			DTSBase base=(DTSBase)bases.next();
			for(Iterator hypercubes=pi.getHypercubes(base);hypercubes.hasNext();) {
				XDTHypercubeUse hu=(XDTHypercubeUse)hypercubes.next();
				XDTDimensionUse dimension2=hu.getDimension(dimension);
				if(dimension2!=null) {
					ret=hu.getContextElement();
					break;
				}
			}
			// Without this second break the outer loop would go on to later bases and could
			// overwrite the first match.
			if(ret!=-1)
				break;
		}
		return ret;
	}
	
	/**
	 * Removes only the first matching element; if nothing matches, the container is left
	 * unchanged.
	 */
	protected void removeFromContainer(XBRLDimensionsContainer dimensionContainer, javax.xml.namespace.QName concept) {
		XMLFragment n=searchDimensionNode(dimensionContainer, concept);
		if(n!=null)
			dimensionContainer.removeChild(n);
	}

	/**
	 * An element matches only if its node name equals concept and its dimension attribute equals
	 * this rule's dimension. The first match in iteration order is returned, or null if none
	 * matches.
	 */
	protected XMLFragment searchDimensionNode(XBRLDimensionsContainer dimensionContainer, javax.xml.namespace.QName concept) {
		javax.xml.namespace.QName dimension=dim.getItem().getQName();
		for(Iterator i=dimensionContainer.getElements();i.hasNext();) {
			XMLFragment n=(XMLFragment)i.next();
			javax.xml.namespace.QName xmlname=n.getNodeName();
			if(concept.equals(xmlname)) {
				javax.xml.namespace.QName aname=n.getAttributeQNameValue(XDTProcessor.dimensionQName);
				if(aname.equals(dimension)) {
					return n;
				}
			}
		}
		return null;
	}

	/**
	 * Relies on dim, which is only set when the constructor's checks passed.
	 */
	public javax.xml.namespace.QName getDimension() {
		return dim.getItem().getQName();
	}
	
}
