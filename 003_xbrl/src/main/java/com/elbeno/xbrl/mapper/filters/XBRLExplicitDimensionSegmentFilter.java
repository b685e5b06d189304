package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimensionUse;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

/**
 * An explicit dimension filter based on a segment dimension
 * 
 *
 */
public class XBRLExplicitDimensionSegmentFilter extends XBRLExplicitDimensionFilter {

    /**
     * Constructor.
     * 
     * @param id The filter id
     * @param dimension The dimension to filter the segment on
     * @param value The value of the dimension
     */
    public XBRLExplicitDimensionSegmentFilter(String id, QName dimension, QName value) {
        super(id, dimension, value);
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionFilter#getValue(com.elbeno.xbrl.om.instance.XBRLFactItem, com.elbeno.xbrl.om.xdt.XDTPrimaryItem, javax.xml.namespace.QName)
     */
    protected QName getValue(XBRLFactItem fact, XDTPrimaryItem pri, QName dimension) {
        // The dimension needs to be on a segment context
        Iterator bases = pri.getBases();
        // Bases and their hypercubes are walked in iterator order, and the first segment hypercube
        // declaring the dimension decides the result; later hypercubes are never consulted, even
        // if that one yields null or another member.
        while (bases.hasNext()) {
            Iterator hypercubes = pri.getHypercubes((DTSBase) bases.next());
            while (hypercubes.hasNext()) {
                XDTHypercubeUse hcube = (XDTHypercubeUse) hypercubes.next();
                
                // Must be in the segment (context element 3)
                if (hcube.getContextElement() != 3) {
                    // The same code 3 is passed to getExplicitMemberValue below, so the member is
                    // read from the element the hypercube was matched on; the scenario filter uses
                    // 4.
                    continue;
                }
                
                // Look for a dimension
                XDTDimensionUse dim = hcube.getDimension(dimension);
                if (dim != null) {
                    return dim.getExplicitMemberValue(fact, 3);
                }
            }
        }
        // Null when no segment hypercube declares the dimension, which matches() treats as no
        // match.
        return null;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
        XMLFragment node = new XMLFragment(
            container, "explicitDimensionSegmentFilter", MapNamespaceResolver.loaderNs
        );
        if (this.getId() != null) {
            node.addAttribute("id", this.getId());
        }
        // The element name and attributes are the ones XBRLFilterCompiler and compileFilter read,
        // so the filter round-trips.
        node.addAttribute("dimension", this.getDimension());
        node.addAttribute("value", this.getValue());
        return node;
    }

    /**
     * Compile
     *  
     * @param xdm The XDM fragment
     * @param compiler The XPath
     * @return The compiled filter
     * @throws LoaderException for any error
     */
    public static XBRLFacetFilter compileFilter(XdmNode xdm, XPathCompiler compiler) throws LoaderException {
        
        try {
            // Get the id
            String id = xdm.getAttributeValue(new net.sf.saxon.s9api.QName("id"));
            
            // Get the node
            XdmSequenceIterator it = xdm.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("dimension"));
            // Both the dimension and value attributes must be present and typed as xs:QName; an
            // absent attribute makes next() throw.
            XdmNode attr = (XdmNode) it.next();
            QNameValue dim = (QNameValue)attr.getTypedValue().getUnderlyingValue();

            it = xdm.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("value"));
            attr = (XdmNode) it.next();
            QNameValue val = (QNameValue)attr.getTypedValue().getUnderlyingValue();
            
            return new XBRLExplicitDimensionSegmentFilter(
                id, XMLTools.javaxQName(dim), XMLTools.javaxQName(val)
            );
        } catch (SaxonApiException e) {
            throw new LoaderException(e);
        }
    }
    
}
