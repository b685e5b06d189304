package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

/**
 * An XBRL filter based on a context
 * 
 *
 */
public class XBRLContextFilter implements XBRLFacetFilter {

    /** The context of the filter */
    private XBRLContext ctx = null;

    /** The filter id */
    private String id;

    /**
     * Constructor.
     * 
     * @param id The filter id
     * @param ctx The context to filter content on
     */
    public XBRLContextFilter(String id, XBRLContext ctx) {
        this.id = id;
        // Matching compares the fact's context to this one with equals, so it follows
        // XBRLContext's equality rather than object identity.
        this.ctx = ctx;
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#matches(com.elbeno.xbrl.om.instance.XBRLFact, com.elbeno.xbrl.mapper.filters.XBRLFilterContext)
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx) {
        // Ignore facts that are not items
        if (!(fact instanceof XBRLFactItem)) {
            // Only items carry a context, so tuples and other non-item facts never match.
            return false;
        }
        
        // Compare the fact context with the filter context
        return ((XBRLFactItem)fact).getContext().equals(this.ctx);
    }
    
    /**
     * @return the context
     */
    public XBRLContext getContext() {
        return this.ctx;
    }

    /**
     * Set the context
     * 
     * @param ctx The context to set
     */
    public void setContext(XBRLContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
        XMLFragment node = new XMLFragment(
            container, "contextFilter", MapNamespaceResolver.loaderNs
        );
        if (this.id != null) {
            node.addAttribute("id", this.id);
        }
        
        // The context is serialized as a child node
        try {
            // A context must be set before serializing; serialization errors surface as a
            // LoaderException.
            node.addChild(this.getContext().generateNode());
        } catch (XBRLSerializationException e) {
            throw new LoaderException("Cannot serialize context filter", e);
        }
        return node;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#getId()
     */
    public String getId() {
        return this.id;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#setId(java.lang.String)
     */
    public void setId(String id) {
        this.id = id;
    }

}
