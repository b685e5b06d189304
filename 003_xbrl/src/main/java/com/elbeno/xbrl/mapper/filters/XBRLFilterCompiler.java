package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;

import java.util.Hashtable;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;

/**
 * Utility compiling different kinds of filters
 * 
 *
 */
public class XBRLFilterCompiler {

    /**
     * Compile a filter node into a filter
     * 
     * @param node The node to compile
     * @param compiler The compiler to use for sub-filters
     * @param filters The holding map of all currently compiled filters
     * @return The compiled filter
     * @throws LoaderException for any error
     */
    public static XBRLFacetFilter compileFilter(
        XdmNode node, XPathCompiler compiler, Hashtable<String, XBRLFacetFilter> filters
    ) throws LoaderException {
        // Reuse?
        String id = node.getAttributeValue(new QName("id"));
        // The id lookup runs before dispatch, so a node whose id is already in the map returns the
        // earlier filter whatever its own element name or content; nodes without an id are always
        // compiled fresh. This method only reads the map.
        if ((id != null) && filters.containsKey(id)) {
            return filters.get(id);
        }
        
        // Get the filter type and forward to the right place
        String nsn = node.getNodeName().getLocalName();
        // Dispatch uses the local name only, so the element's namespace is not checked.
        if ("andFilter".equals(nsn)) {
            return XBRLAndFilter.compileFilter(node, compiler, filters);
        }
        if ("orFilter".equals(nsn)) {
            return XBRLOrFilter.compileFilter(node, compiler, filters);
        }
        if ("conceptNameFilter".equals(nsn)) {
            return XBRLConceptNameFilter.compileFilter(node, compiler);
        }
        if ("timeFilter".equals(nsn)) {
            return XBRLTimeFilter.compileFilter(node, compiler);
        }
        if ("cTimeFilter".equals(nsn)) {
            return XBRLCTimeFilter.compileFilter(node, compiler);
        }
        if ("refFilter".equals(nsn)) {
            return XBRLRefFilter.compileFilter(node, compiler, filters);
        }
        if ("falseFilter".equals(nsn)) {
            return XBRLFalseFilter.compileFilter(node, compiler);
        }
        if ("trueFilter".equals(nsn)) {
            return XBRLTrueFilter.compileFilter(node, compiler);
        }
        if ("explicitDimensionScenarioFilter".equals(nsn)) {
            return XBRLExplicitDimensionScenarioFilter.compileFilter(node, compiler);
        }
        if ("explicitDimensionSegmentFilter".equals(nsn)) {
            return XBRLExplicitDimensionSegmentFilter.compileFilter(node, compiler);
        }
        if ("explicitDimensionDefaultFilter".equals(nsn)) {
            return XBRLExplicitDimensionDefaultFilter.compileFilter(node, compiler);
        }
        // Any other element name fails here, with the name in the message.
        throw new LoaderException("Unimplemented filter " + nsn);
    }

}
