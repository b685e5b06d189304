package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Provides representation of XBRL fact for Applications usage.
 * This is done by using simple structure of {@link XMLFragment}s
 * providing data on QNames and their values divided by various methods and adding
 * some methods to expose data from {@link XDTInfosetConsumer} about Primary Items - Hypercubes association.
 */
public class XDTFactForApplications extends XDTFact {
	
    /**
     * Supplies the declared scenario and segment combinations per primary item.
     */
    private XDTInfosetConsumer xdtInfoset;
    
    public XDTFactForApplications(XBRLFactItem fact, XDTProcessor processor,
	    XDTInfosetConsumer xdtInfoset, boolean validateValues) {
	super(fact, processor, validateValues);
	this.xdtInfoset = xdtInfoset;
    }
    
    /**
     * Get all dimension QNames which are related with underlying fact/Primary item. 
     * This is take from DTS declaration and not from actual values in the instance.
     * @return an iterator over QNames of Dimensions in that container.
     */
    public Iterator<QName> getDimensions(int inContainer) {
	// 4 selects scenario, any other value segment. Example: a closed set over dimensions A and B
	// gives {A, B}. If any set is open, or none is declared, every processor dimension is added as
	// well.
	XDTDimensionalPrimaryItem xdtDimPrimaryItem = xdtInfoset.getPrimaryItem(getFact().getElementDefinition().getQName());
	HashSet<QName> dimensions = new HashSet<QName>();
	boolean isOpen = true;
	if (xdtDimPrimaryItem != null) {
	    Collection<XDTValidCombinationSet> validCombs = null;
	    // 4 = scenario
	    if (inContainer == 4) {
		validCombs = xdtDimPrimaryItem.getScenarioCombinations();
	    } else {
		validCombs = xdtDimPrimaryItem.getSegmentCombinations();
	    }
	    isOpen = false;
	    for (XDTValidCombinationSet vcs : validCombs) {
		if (vcs.isOpen()) {
		    isOpen = true;
		}
		for (XDTCombinationItemHead vci : vcs) {
		    dimensions.add(vci.getDimensionName());
		}
	    }
	}
	
	if (dimensions.isEmpty() || isOpen) {
	    // Whether no hypercubes in DTS for this primary item or there is open hypercube
	    // we should return all possible dimensions.
	    Iterator<XDTDimension> xdtDimensions = getProcessor().getDimensions();
	    while (xdtDimensions.hasNext()) {
	        dimensions.add(xdtDimensions.next().getItem().getQName());
	    }
	}
	
	return dimensions.iterator();
    }
    
    /**
     * Get all dimension QNames which are related with underlying fact/Primary item. 
     * This is take from DTS declaration and not from actual values in the instance.
     * @return an iterator over QNames of Dimensions in Seggment and Scenario (C)ontainers.
     */
    public Iterator<QName> getDimensions() {
	// Same as the per-container form, but over scenario and segment combinations together.
	XDTDimensionalPrimaryItem xdtDimPrimaryItem = xdtInfoset.getPrimaryItem(getFact().getElementDefinition().getQName());
	HashSet<QName> dimensions = new HashSet<QName>();
	boolean isOpen = true;
	if (xdtDimPrimaryItem != null) {
	    Collection<XDTValidCombinationSet> validCombs = xdtDimPrimaryItem.getScenarioCombinations();
	    validCombs.addAll(xdtDimPrimaryItem.getSegmentCombinations());
	    isOpen = false;
	    for (XDTValidCombinationSet vcs : validCombs) {
		if (vcs.isOpen()) {
		    isOpen = true;
		}
		for (XDTCombinationItemHead vci : vcs) {
		    dimensions.add(vci.getDimensionName());
		}
	    }
	}
	
	if (dimensions.isEmpty() || isOpen) {
	    // Whether no hypercubes in DTS for this primary item or there is open hypercube
	    // we should return all possible dimensions.
	    Iterator<XDTDimension> xdtDimensions = getProcessor().getDimensions();
	    while (xdtDimensions.hasNext()) {
	        dimensions.add(xdtDimensions.next().getItem().getQName());
	    }
	}
	
	return dimensions.iterator();

    }
    
    public Object getDimensionValue(int inContainer, QName dimName) {
	return super.getDimensionValue(inContainer, dimName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Two otherwise equal facts with different infosets hash differently, matching equals.
        result = prime * result + ((xdtInfoset == null) ? 0 : xdtInfoset.hashCode());
        return result;
    }

    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The runtime classes must match exactly, so an instance of a subclass never equals one of
        // this class here.
        if (getClass() != obj.getClass())
            return false;
        XDTFactForApplications other = (XDTFactForApplications) obj;
        if (xdtInfoset == null) {
            if (other.xdtInfoset != null)
                return false;
        } else if (!xdtInfoset.equals(other.xdtInfoset))
            return false;
        return true;
    }

}
