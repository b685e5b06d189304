package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;

/**
 * A filter always returning false. Very useful to ignore something when
 * required...
 * 
 *
 */
public class XBRLFalseFilter implements XBRLFacetFilter {

    /** The filter id */
    private String id;

    /**
     * Constructor.
     * 
     * @param id The filter id
     */
    public XBRLFalseFilter(String id) {
        super();
        // Inside an XBRLAndFilter this filter makes the whole conjunction reject every fact.
        this.id = id;
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#matches(com.elbeno.xbrl.om.instance.XBRLFact, com.elbeno.xbrl.mapper.filters.XBRLFilterContext)
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx) {
        // Never matches
        return false;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) {
        // Serialized under falseFilter, the name XBRLFilterCompiler dispatches back to this class.
        XMLFragment node = new XMLFragment(
            container, "falseFilter", MapNamespaceResolver.loaderNs
        );
        if (this.id != null) {
            node.addAttribute("id", this.id);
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
     * Compile
     *  
     * @param xdm The XDM fragment
     * @param compiler The XPath
     * @return The compiled filter
     */
    public static XBRLFacetFilter compileFilter(XdmNode xdm, XPathCompiler compiler) {
        // Get the ID
        String id = xdm.getAttributeValue(new QName("id"));
        // The id is null when the attribute is absent; the compiler argument goes unused since
        // there is nothing to evaluate.
        return new XBRLFalseFilter(id);
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

}
