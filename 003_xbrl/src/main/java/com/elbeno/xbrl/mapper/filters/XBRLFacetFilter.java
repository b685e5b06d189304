package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

/**
 * A filter base interface
 * 
 *
 */
public interface XBRLFacetFilter {
    /**
     * Check if the filter matches the XBRL fact.
     * 
     * @param fact The fact
     * @param fctx The filter context
     * @return <code>true</code> if the filter matches, <code>false</code> otherwise
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx);
    
    /**
     * Create the filter node
     * 
     * @param container The container to create the node on
     * @return The filter node
     * @throws LoaderException if the filter cannot be created
     */
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException;

    /**
     * Get the ID
     * 
     * @return The filter ID
     */
    public String getId();

    /**
     * Set the ID
     * 
     * @param id The filter ID
     */
    public void setId(String id);
}
