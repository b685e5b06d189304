package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.Hashtable;
import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * A collection of filters defining a logical AND
 * 
 *
 */
public class XBRLAndFilter extends Vector<XBRLFacetFilter> implements XBRLFacetFilter {

    /** Generated serial version UID */
    private static final long serialVersionUID = 4576518737918728880L;

    /** The filter id */
    private String id;

    /**
     * Constructor.
     * 
     * @param id The filter id
     */
    public XBRLAndFilter(String id) {
        super();
        this.id = id;
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#matches(com.elbeno.xbrl.om.instance.XBRLFact, com.elbeno.xbrl.mapper.filters.XBRLFilterContext)
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx) {
        // Stops at the first child that rejects the fact, so later children are not evaluated;
        // with no children the loop never runs and every fact matches.
        for (XBRLFacetFilter filter : this) {
            if (!filter.matches(fact, fctx)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
        XMLFragment node = new XMLFragment(
            container, "andFilter", MapNamespaceResolver.loaderNs
        );
        if (this.id != null) {
            node.addAttribute("id", this.id);
        }
        // Children are serialized in list order; a LoaderException from any child propagates and
        // no node is returned.
        for (XBRLFacetFilter filter : this) {
            node.addChild(filter.createFilterNode(container));
        }
        return node;
    }
    
    /**
     * Compile a set of filters
     * 
     * @param xdm The filter XDM node
     * @param compiler The XPath compiler
     * @param filters The holding map of all filters
     * @return The compiled filter
     * @throws LoaderException for any error
     */
    public static XBRLFacetFilter compileFilter(XdmNode xdm, XPathCompiler compiler, Hashtable<String, XBRLFacetFilter> filters) throws LoaderException {
        try {
            // Get the ID
            String id = xdm.getAttributeValue(new QName("id"));
            XBRLAndFilter andFilter = new XBRLAndFilter(id);
            
            // Run the XPath
            XPathSelector sel = compiler.compile("schema-element(lo:factFilter)").load();
            // The relative path selects child elements in the substitution group of lo:factFilter,
            // so the compiler must know the lo prefix and its schema, or compilation fails with a
            // SaxonApiException.
            sel.setContextItem(xdm);
            
            // Run through all sub filters
            XdmSequenceIterator it = sel.evaluate().iterator();
            while (it.hasNext()) {
                // Each child goes back through XBRLFilterCompiler, so a child whose id is already
                // in the filters map resolves to that existing filter instead of a new one.
                XBRLFacetFilter compiled = XBRLFilterCompiler.compileFilter((XdmNode)it.next(), compiler, filters);
                andFilter.add(compiled);
            }
            return andFilter;
        } catch (SaxonApiException e) {
            throw new LoaderException(e);
        }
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
