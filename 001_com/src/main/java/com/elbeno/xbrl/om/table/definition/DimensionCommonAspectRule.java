/*
 * Reads the dimension attribute of a formula-namespace dimension aspect rule element and checks
 * that it names a dimension concept of the requested type (1 explicit, 2 typed) known to the XDT
 * processor. The constructor never throws for a bad dimension: it sets bThrowDimensionError, and
 * each subclass must test that flag right after calling super. The helpers then rely on the
 * dimension and xdtproc fields set here, to find which hypercube context element holds the
 * dimension for a primary item and to find or remove the dimension's element in a dimensions
 * container.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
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

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

public class DimensionCommonAspectRule {

    /**
     * Set when the dimension attribute is missing, the concept is not an item in the
     * dimension-item substitution group, the dimension's type differs from the requested one, or
     * reading the typed value fails.
     */
    protected boolean bThrowDimensionError = false;

    protected QName dimension;
    protected XDTProcessor xdtproc;
    protected XBRLRuleNode parentRule;

    /**
     * Reads the dimension attribute of the rule element; flags a dimension
     * error when it does not name a dimension of the given type.
     * 
     * @param type
     */
    public DimensionCommonAspectRule(int type, XBRLRuleNode node,
	    XdmNode aspectRuleNode) {
	this.parentRule = node;
	XdmSequenceIterator itdimensionAttr = aspectRuleNode
		.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName(
			"dimension"));
	// With no dimension attribute the rule cannot be bound, so dimension stays null and the
	// subclass will throw.
	if (!itdimensionAttr.hasNext()) {
	    bThrowDimensionError = true;
	    return;
	}
	try {
	    XdmNode dimAttribute = (XdmNode) itdimensionAttr.next();
	    XdmValue dimensionValue = dimAttribute.getTypedValue();
	    // The attribute's typed value is expected to be an xs:QName, so its underlying value is
	    // cast straight to QNameValue.
	    QNameValue qnv = (QNameValue) dimensionValue.getUnderlyingValue();
	    QName dimensionqname = XMLTools.javaxQName(qnv);
	    XMLElementDefinition concept = node.getContainer().getConcept(
		    dimensionqname);
	    boolean validDim = true;
	    if (concept instanceof XBRLItem) {
		if (!((XBRLItem) concept)
			.isInSubstitutionGroup(XDTProcessor.dimensionItemQName))
		    validDim = false;
		else {
		    // The XDT processor is created on demand from the rule's container and kept in the
		    // field, because getContainer needs it later.
		    if (xdtproc == null) {
			try {
			    xdtproc = XDTProcessor.create(node.getContainer());
			} catch (LicenseVerificationException e) {
			    e.printStackTrace();
			    return;
			} catch (XBRLValidationException e) {
			    e.printStackTrace();
			    return;
			}
		    }

		    XDTDimension xbrlDimension = xdtproc
			    .getDimension(dimensionqname);
		    // The dimension is accepted only when the processor knows it and its type equals the
		    // requested one; for example, a typed dimension (type 2) named in an explicit rule
		    // (type 1) is rejected.
		    if (!(xbrlDimension != null && xbrlDimension.getDimensionType() == type)) {
			validDim = false;
		    }
		}
	    } else {
		validDim = false;
	    }
	    if (validDim) {
		this.dimension = dimensionqname;
		return;
	    }
	} catch (SaxonApiException e) {
	    e.printStackTrace();
	}
	// Reached when the dimension was found invalid or a Saxon error occurred.
	bThrowDimensionError = true;
    }

    /**
     * Walks every base of the primary item and every hypercube use in that base, and returns the
     * context element code of the first hypercube use that declares this rule's dimension; both
     * loops stop at that first hit, and -1 means no hypercube uses the dimension.
     */
    protected int getContainer(XMLElementDefinition item) {
	int ret = -1;

	XDTPrimaryItem pi = xdtproc.getPrimaryItem(item.getQName());
	Iterator<DTSBase> bit = pi.getBases();
	while (bit.hasNext()) {
	    DTSBase base = bit.next();
	    Iterator<XDTHypercubeUse> htit = pi.getHypercubes(base);
	    while (htit.hasNext()) {
		XDTHypercubeUse hcuse = htit.next();
		XDTDimensionUse dim = hcuse.getDimension(dimension);
		if (dim != null) {
		    ret = hcuse.getContextElement();
		    break;
		}
	    }
	    if (ret != -1)
		break;
	}
	return ret;
    }

    /**
     * Removes only the first matching element; nothing happens when none matches.
     */
    protected void removeFromContainer(XBRLDimensionsContainer container,
	    QName nodeName) {
	XMLFragment node = searchDimensionNode(container, nodeName);
	if (node != null) {
	    container.removeChild(node);
	}
    }

    /**
     * An element matches when its name equals nodeName and its dimension attribute equals this
     * rule's dimension; null is returned when no element matches.
     */
    protected XMLFragment searchDimensionNode(XBRLDimensionsContainer container,
	    QName nodeName) {
	Iterator<XMLFragment> it = container.getElements();
	while (it.hasNext()) {
	    XMLFragment elt = it.next();
	    if (nodeName.equals(elt.getNodeName())) {
		if (elt.getAttributeQNameValue(XDTProcessor.dimensionQName)
			.equals(dimension)) {
		    return elt;
		}
	    }
	}
	return null;
    }

    public QName getDimension() {
	return dimension;
    }

}
