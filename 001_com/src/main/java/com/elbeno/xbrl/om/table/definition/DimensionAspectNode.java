package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.filters.XBRLExplicitDimensionFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLTypedDimensionFilter;
import com.elbeno.xbrl.om.table.XBRLFilterUse;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;

import javax.xml.namespace.QName;

/**
 * Dimension aspect of an aspect node. create picks the explicit or typed subclass from the
 * dimension's declared type.
 */
public abstract class DimensionAspectNode<T> implements
	DimensionAspectInterface<T>, HasAspectNode {

    protected DimensionAspectNode(XBRLAspectNode node, QName dimension) {
	this.parentNode = node;
	this.dimension = dimension;
	// Starts from the parent node's flag. The loop below can only turn it off, never on.
	this.bIncludeUnreportedValue = node.isIncludeUnreportedValue();
	/**
	 * If the value of include unreported is true and the aspect node of the
	 * dimension aspect node is a typed dimension aspect node and the
	 * aspect node has a non-complement xbrlfilteruse with a typedDimension
	 * filter with the same dimension tag name as that of the typed
	 * dimension aspect node then the value of the variable
	 * include-unreported-value is set to false and the typed dimension
	 * aspect node returned or Else if the dimension aspect node is an
	 * explicit dimension aspect node and the aspect node has a
	 * non-complement xbrlfilteruse with an explicitDimension filter with
	 * the same dimension tag name as that of the explicit dimension aspect
	 * node then the value of the variable include-unreported-value is set
	 * to false
	 */

	if (bIncludeUnreportedValue) {
	    // The first non-complemented filter of the matching kind on this same dimension turns the
	    // flag off and ends construction. Complemented filters and filters of the other kind are
	    // ignored.
	    for (XBRLFilterUse filteruse : GeneralIterable
		    .asIterator(node.getFilters())) {
		XBRLFormulaFilter filter = filteruse.getFilter();
		// instanceof on this works here because the runtime class is already the concrete
		// subclass, even though the subclass constructor has not run yet.
		if (this instanceof TypedDimensionAspectNode
			&& !filteruse.isComplement()
			&& filter instanceof XBRLTypedDimensionFilter) {
		    XBRLTypedDimensionFilter tdfilter = (XBRLTypedDimensionFilter) filter;
		    if (tdfilter.getDimension().equals(this.dimension)) {
			bIncludeUnreportedValue = false;
			return;
		    }
		} else if (this instanceof ExplicitDimensionAspectNode
			&& !filteruse.isComplement()
			&& filter instanceof XBRLExplicitDimensionFilter) {
		    XBRLExplicitDimensionFilter edfilter = (XBRLExplicitDimensionFilter) filter;
		    if (edfilter.getDimension().equals(this.dimension)) {
			bIncludeUnreportedValue = false;
			return;
		    }
		}
	    }
	}
    }

    protected boolean bIncludeUnreportedValue = false;
    protected XBRLAspectNode parentNode;

    protected QName dimension;

    public XBRLAspectNode getAspectNode() {
	return parentNode;
    }

    /***
     * @return the dimension
     */
    public QName getDimension() {
	return dimension;
    }

    /**
     * @return the dimension
     */
    public Object getAspectClashIdentity() {
	return dimension;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbeno.xbrl.om.table.structural.Aspect#getAspectType()
     */
    public int getAspectType() {
	// Same aspect type value as the explicit and typed dimension rules.
	return 32;
    }

    public static DimensionAspectNode<?> create(XBRLAspectNode parent,
	    QName dimension) {

	XDTProcessor dimensionProcessor = (XDTProcessor) parent.getContainer()
		.getProcessor("XBRLDimensions");
	// xdim is dereferenced directly, so the dimension must be known to the dimensions processor.
	XDTDimension xdim = dimensionProcessor.getDimension(dimension);
	// 1: explicit dimension, 2: typed dimension
	if (xdim.getDimensionType() == 1) {
	    return new ExplicitDimensionAspectNode(parent,
		    dimension);
	} else if (xdim.getDimensionType() == 2) {
	    return new TypedDimensionAspectNode(parent, dimension);
	}
	// Any other dimension type yields null, so callers must handle a null node.
	return null;
    }

}
