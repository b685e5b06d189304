package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.rs.lic.LicenseVerificationException;

import javax.xml.namespace.QName;

/**
 * Abstract filter class for explicit dimensions
 * 
 *
 */
public abstract class XBRLExplicitDimensionFilter implements XBRLFacetFilter {
    
    /** The dimension */
    private QName dimension;
    
    /** The value */
    private QName value;

    /** The filter id */
    private String id;

    /**
     * @param id The filter id
     * @param dimension The dimension
     * @param value The value of the dimension
     */
    public XBRLExplicitDimensionFilter(String id, QName dimension, QName value) {
        super();
        this.id = id;
        this.dimension = dimension;
        this.value = value;
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#matches(com.elbeno.xbrl.om.instance.XBRLFact, com.elbeno.xbrl.mapper.filters.XBRLFilterContext)
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx) {
        try {
            // A processor is created for every fact tested, from the fact's own container.
            XDTProcessor xdt = XDTProcessor.create(fact.getContainer());
            XDTPrimaryItem pri = xdt.getPrimaryItem(
               fact.getElementDefinition().getQName()
            );
            // Facts whose concept is not a primary item never match, which also holds for the
            // default subclass even when the dimension is absent.
            if (pri == null) {
                return false;
            }
            // Only items reach getValue; other facts are rejected after the primary-item lookup.
            if (!(fact instanceof XBRLFactItem)) {
                return false;
            }
            QName dimValue = this.getValue((XBRLFactItem)fact, pri, this.dimension);
            // A null member means the dimension was not found and never matches; equality ignores
            // prefixes.
            if (dimValue == null || !dimValue.equals(this.value)) {
                return false;
            }
            return true;
        } catch (XBRLValidationException xvex) {
            return false;
        } catch (LicenseVerificationException e) {
            return false;
        }
    }
    
    /**
     * Get the value of a dimension
     * 
     * @param fact The fact to get the value from
     * @param pri The primary item associated with the fact
     * @param dimension The dimension queried
     * @return The QName of the value
     */
    protected abstract QName getValue(XBRLFactItem fact, XDTPrimaryItem pri, QName dimension);

    /**
     * @return the dimension
     */
    protected QName getDimension() {
        return this.dimension;
    }

    /**
     * @return the value
     */
    protected QName getValue() {
        return this.value;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#getId()
     */
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

}
