package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.dts.Dimension;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Represents a fact with XBRL Dimensions data.
 */
@SuppressWarnings({ "unused" })
public class XDTFact {
	// Set only by the fact constructor. It stays null for facts built from raw values, and equals
	// compares it.
	private String contextId = null;
    private XBRLFactItem fact;
    private Map<QName, XMLFragment> segmentDimData;
    private Map<QName, XMLFragment> scenarioDimData;
    private QName primaryItemQname;
    private XDTProcessor processor;

    // Constructors --------------------------------------------------------------------------------
    
    private XDTFact(XDTProcessor processor) {
	this.processor = processor;
    }
    
    // fact must not be null, since its context id is read before setFact.
    public XDTFact(XBRLFactItem fact, XDTProcessor processor, boolean validateValues) {
	this(processor);
	this.contextId = fact.getContext().getId();
        setFact(fact, validateValues);
    }

    // The maps are stored as given, not copied.
    public XDTFact(QName primaryItemQname, XDTProcessor processor, Map<QName, XMLFragment> segmentDimData, Map<QName, XMLFragment> scenarioDimData) {
	this(processor);
        setRawValues(primaryItemQname, segmentDimData, scenarioDimData);
    }

    // Accessors -----------------------------------------------------------------------------------

    private void setRawValues(QName primaryItemQname, Map<QName, XMLFragment> segmentDimData, Map<QName, XMLFragment> scenarioDimData) {
	this.primaryItemQname = primaryItemQname;
        this.segmentDimData = segmentDimData;
        this.scenarioDimData = scenarioDimData;
    }

    private void setFact(XBRLFactItem fact, boolean validateValues) {
        this.fact = fact; 
        if (fact != null) {
            // 3 = segment, 4 = scenario
            setRawValues(
        	    fact.getElementDefinition().getQName(),
        	    processor.getDimData(fact, 3, validateValues),
        	    processor.getDimData(fact, 4, validateValues));
	} else {
	    // With no fact the containers are empty maps, so lookups fall back to defaults.
	    setRawValues(null, new HashMap<QName, XMLFragment>(), new HashMap<QName, XMLFragment>());
	}
    }
    
    /**
     * Gets the XBRL fact upon which this this XDTFact is based.
     * @return XBRLFactItem
     */
    public XBRLFactItem getFact() {
	return fact;
    }


    /**
     * Gets the XDTProcessor used to create this XDTFact
     * @return XDTProcessor
     */
    public XDTProcessor getProcessor() {
        return processor;
    }
    
    // Methods -------------------------------------------------------------------------------------

    /**
     * Gets the value of a named dimension, or it's default, for a particular data container.
     * @param container of the dimension whose value is to return.
     * @param dimName QName
     * @return Object
     */
    public Object getDimensionValue(int container, QName dimName) {
	// Only 3 (segment) and 4 (scenario) select a map. Any other container finds nothing and yields
	// the default. A dimension the processor does not know is looked up as period or entity
	// instead.
	Map<QName, XMLFragment> dimDataInContainer = null;
	XDTDimension dim = getProcessor().getDimension(dimName);

       	if (dim == null) {
	    return checkIsStandardDimension(dimName);
	} // Endof: if
		
	if (container == 4) {
	    dimDataInContainer = scenarioDimData;
	} else if (container == 3) {
	    dimDataInContainer = segmentDimData;
	}
	
	Object value = null;
	
	if (dimDataInContainer != null)
	    value = dimDataInContainer.get(dimName);

	// Type 1 values are returned as the member QName. Other types return the fragment itself.
	if (value != null && dim.getDimensionType() == 1) {
	    value = ((XMLFragment)value).getQNameValue();
	} // Endof: if
               
	if (value == null) {
	    // Not found anywhere
	    value = dim.getDefault();
	}
	
	return value;
    }
    /**
     * Return's values for period, entity and other typed dimension defined not
     * with XDT typedDomainRef, but internally by processor.
     * @param dimName
     * @return
     */
    private Object checkIsStandardDimension(final QName dimName) {
    	if (fact == null) {
	    return null;
	}
    	// Both period QNames return the same period object. Any other unknown name gives null.
    	if (dimName.equals(Dimension.periodDimensionInstant) || dimName.equals(Dimension.periodDimensionDuration)) {
	    return fact.getContext().getPeriod();
	}

	if (dimName.equals(Dimension.entityDimension)) {
	    return fact.getContext().getEntity();
	}

	return null;
    }
    
    /**
     * Gets whether the value of a named dimension is it's default, or not set.
     * @param dimName QName
     * @return boolean
     */
    public boolean isDefaultValue(QName dimName) {
	// An unknown dimension counts as default. A value present in either container returns false
	// even if it equals the default. true needs both an absent value and a declared default.
	XDTDimension dim = getProcessor().getDimension(dimName);
	
	if (dim == null) {
	    return true;
	}
	
	if (dim.getDimensionType() == 2) {
	    // Typed dimension cannot hold default values
	    return false;
	}
	
	Object value = null;

	// Scenario values have precedence over Segment
	if (value == null && scenarioDimData != null)
	    value = scenarioDimData.get(dimName);
	if (value == null && segmentDimData != null) 
	    value = segmentDimData.get(dimName);
	
	if (value == null) {
	    // Not found anywhere
	    value = dim.getDefault();
	    if (value != null)
		return true;
	}
		
	return false;
    }

    /**
     * Gets the value of a named dimension, in the data container it was found, or it's default.
     * @param dimName
     * @return Object
     */
    public Object getDimensionValue(QName dimName) {
	// Scenario wins over segment. If a dimension appears in both, the scenario value is returned.
	XDTDimension dim = getProcessor().getDimension(dimName);
		
	if (dim == null) {
	    return checkIsStandardDimension(dimName);
	}
	
	Object value = null;
	
	// Scenario values have precedence over Segment
	if (value == null && scenarioDimData != null)
	    value = scenarioDimData.get(dimName);
	if (value == null && segmentDimData != null) 
	    value = segmentDimData.get(dimName);
	
	if (value != null && dim.getDimensionType() == 1) {
	    XMLFragment qname = (XMLFragment) value;
	    value = qname.getQNameValue();
	} // Endof: if
	
        
	if (value == null) {
	    // Not found anywhere
	    value = dim.getDefault();
	}
	
	return value;
    }


    /**
     * Gets the data container (4 = scenario, 3 = segment, 0 = none) in which a value for the named dimension is found.
     * @param dimName
     * @return
     */
    public int getDimensionPreferredContainer(QName dimName) {
	// 0 means the dimension is unknown or absent from both containers, even if it has a default.
	XDTDimension dim = getProcessor().getDimension(dimName);
	
	if (dim == null) {
	    return 0;
	}
	
	Object value = null;
	
	// Scenario values have precedence over Segment
	if (scenarioDimData != null)
	    value = scenarioDimData.get(dimName);
	
	if (value != null) {
	    return 4;
	}
	
	if (segmentDimData != null)
	    value = segmentDimData.get(dimName);
	
	if (value != null) {
	    return 3;
	}

	return 0;
    }

    // Validation Methods --------------------------------------------------------------------------

    /**
     * Validates a specific fact with dimensional data against all relevant hypercubes.
     * @return
     */
    public boolean validate(StringBuilder sbDetail, XDTValidationFactHistory xdtFactHistory) {
	// A fact with no primary item, or whose primary item has no hypercubes, is valid.
	if (primaryItemQname == null) {
	    return true;
	} // Endof: if
            
        // All hypercubes associated with the primary item must exactly match the fact
        // dimensional values in at least one link base (at least one ELR)       
        XDTPrimaryItem primaryItem = processor.getPrimaryItem(primaryItemQname);	
	
        // If there are no hypercubes for the item, we will have nothing to check, return true
        if (primaryItem == null) {
            return true;
        }

	boolean valid = false;
	Iterator iTables = primaryItem.getBases();
	// Details are collected separately and only reported when the fact is invalid
	StringBuilder sbBaseDetail = new StringBuilder();

	// With no bases the loop below never runs, so valid stays false and the fact is reported
	// invalid.
	if (!iTables.hasNext()) {
	    sbBaseDetail.append(Messages.getString("XDTFact.PINOTEMPTYCONTAINER")); //$NON-NLS-1$
	    XDTValidationELRorNothing xdtValidationNoBase = new XDTValidationELRorNothing();
	    xdtValidationNoBase.setMessageToken("XDTFact.PINOTEMPTYCONTAINER"); //$NON-NLS-1$
	    xdtFactHistory.addELRorNothingSection(xdtValidationNoBase);
	}
	
	// Iterate through all bases and check if fact is valid
	// against all the applicable hypercube sets (tables)
	// pertaining to it, by it's Primary Element.
        while (!valid && iTables.hasNext()) {  
            DTSBase base = (DTSBase) iTables.next();	    	   
            String role = base.getRole().getRoleAndArcroleURI();

	    if (processor.logger.isDebugEnabled()) {
	        processor.logger.debug("Validating Hypercubes in base "+role);
	    }
            sbBaseDetail.append(Messages.getString("XDTFact.VALIDATINGHYPERCUBESINBASE")); //$NON-NLS-1$
            sbBaseDetail.append (" "); //$NON-NLS-1$
            sbBaseDetail.append (role);
            sbBaseDetail.append("\n"); //$NON-NLS-1$
            
    	     // For this linkbase, check hypercube definitions base on primary element

    	     XDTValidationELRorNothing xdtValidationELROrNothing = new XDTValidationELRorNothing(); 
    	     xdtValidationELROrNothing.setRole(role);

            boolean successHypercubesInBaseRole = true;
	     for (Iterator iHyperCubes = primaryItem.getHypercubes(base); successHypercubesInBaseRole && iHyperCubes.hasNext();) {
		    // Hypercube use object represents the axis dimension and member 
		    // combinations
	            XDTHypercubeUse use = (XDTHypercubeUse) iHyperCubes.next();

 		   sbBaseDetail.append(Messages.getString("XDTFact.HYPERCUBE")); //$NON-NLS-1$
		   sbBaseDetail.append(" "); //$NON-NLS-1$
                   sbBaseDetail.append(use.getName());
	                    
		   XDTValidationHypercube xdtValHyperCube = new XDTValidationHypercube();
                    xdtValHyperCube.setHypercube(use.getQName());

		     // In the hypercube element definition we specify which data container to check (3 = segment)
                    if (use.getContextElement() == 3) {   
                        HashMap<QName, XMLFragment> dimValuesMap = new HashMap<QName, XMLFragment>(segmentDimData);

                        if (!use.validate(dimValuesMap, sbBaseDetail, xdtValHyperCube, contextId==null?Messages.getString("XDTFact.NoContextId"):contextId)) {
        		     	successHypercubesInBaseRole = false;
        		     	xdtValidationELROrNothing.addHypercubeValidation(xdtValHyperCube);
        		     	break;
                        }
                    }
                    
                    // 4 = scenario
                    if (use.getContextElement() == 4) {   
                        HashMap<QName, XMLFragment> dimValuesMap = new HashMap<QName, XMLFragment>(scenarioDimData);
                        
                        if (!use.validate(dimValuesMap, sbBaseDetail, xdtValHyperCube, contextId==null?Messages.getString("XDTFact.NoContextId"):contextId)) {
        		     	successHypercubesInBaseRole = false;
        		     	xdtValidationELROrNothing.addHypercubeValidation(xdtValHyperCube);
        		     	break;
                        }
                    } // Endof: if(use.getContextElement() == 4)   
            } // Endof: for
  
            // If this combination of data point dimensions exists in the
            // link base, then it is a valid fact
            if (successHypercubesInBaseRole) {
        	valid = true;
            } else {
        	// Only failed bases go into the history. A passing base ends the search and is not
        	// recorded.
        	xdtFactHistory.addELRorNothingSection(xdtValidationELROrNothing);
            }
            
        } // Endof: while

        // Per-base details reach the caller only when no base passed.
        if (!valid) {
        	sbDetail.append(sbBaseDetail);
        }
        
	return valid;
    }
    
    // Overriden Methods ---------------------------------------------------------------------------

    /**
     * Creates an hash code based upon the fact and it's primary key.
     * @return int
     */
    public int hashCode() {
	// Uses fact and primaryItemQname only. equals checks these plus contextId, so equal facts
	// still hash alike.
	final int PRIME = 31;
	int result = 1;
	result = PRIME * result + ((fact == null) ? 0 : fact.hashCode());
	result = PRIME * result + ((primaryItemQname == null) ? 0 : primaryItemQname.hashCode());
	return result;
    }

    /**
     * Determines if two facts, based upon their conceptual primary key, are equal or not.
     * @return boolean
     * @param o the object to be compare to.
     */
    public boolean equals(Object o) {
	// The dimension maps take no part in equality. Two facts match on fact, primary item QName and
	// context id alone.
	if (this == o)
	    return true;
	if (o == null)
	    return false;
	if (o instanceof XDTFact == false)
	    return false;

	final XDTFact other = (XDTFact) o;
	if (fact == null) {
	    if (other.fact != null)
		return false;
	} else if (!fact.equals(other.fact))
	    return false;

	if (primaryItemQname == null) {
	    if (other.primaryItemQname != null)
		return false;
	} else if (!primaryItemQname.equals(other.primaryItemQname))
	    return false;

	if (contextId == null) {
	    if (other.contextId != null)
		return false;
	} else if (!contextId.equals(other.contextId))
	    return false;

	return true;
    }

}
