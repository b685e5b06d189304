/*
 * Builds an explicit-dimension filter that accepts a fact when the dimension's member in the
 * fact's context equals a configured value, treating that value as the default when the context
 * lacks the dimension. compileFilter turns an explicitDimensionDefaultFilter element with id,
 * dimension and value attributes into an instance. createFilterNode writes those same attributes
 * back out. The inherited matches method calls getValue here and compares its result with the
 * configured value.
 */
package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.value.QNameValue;

/**
 * Explicit dimension filter that uses default values
 * 
 *
 */
public class XBRLExplicitDimensionDefaultFilter extends XBRLExplicitDimensionFilter {

    /**
     * Constructor.
     * 
     * @param id The filter id
     * @param dimension The dimension
     * @param value The default value
     */
    public XBRLExplicitDimensionDefaultFilter(String id, QName dimension, QName value) {
        super(id, dimension, value);
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) throws LoaderException {
        XMLFragment node = new XMLFragment(
            container, "explicitDimensionDefaultFilter", MapNamespaceResolver.loaderNs
        );
        if (this.getId() != null) {
            node.addAttribute("id", this.getId());
        }
        // dimension and value are written as QName attributes, the same pair compileFilter reads
        // back.
        node.addAttribute("dimension", this.getDimension());
        node.addAttribute("value", this.getValue());
        return node;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLExplicitDimensionFilter#getValue(com.elbeno.xbrl.om.instance.XBRLFactItem, com.elbeno.xbrl.om.xdt.XDTPrimaryItem, javax.xml.namespace.QName)
     */
    protected QName getValue(XBRLFactItem fact, XDTPrimaryItem pri, QName dimension) {
        XBRLContext ctx = fact.getContext();
        // FContext looks up the dimension's member fragment from the fact's element definition and
        // context; a null result means the context does not carry this dimension.
        XMLFragment explDim = (new FContext(fact.getElementDefinition(), ctx)).getDimension(dimension);
        if (explDim != null) {
            return explDim.getQNameValue();
        }
        // Falling back to the configured value makes a fact without the dimension match, unless
        // that value is null. For example, with value d:Total and no dimension in the context,
        // matches compares d:Total with d:Total and returns true.
        return this.getValue();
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
            // Takes the first dimension attribute; the cast to QNameValue works only when the
            // attribute's typed value is a QName.
            XdmNode attr = (XdmNode) it.next();
            QNameValue dim = (QNameValue)attr.getTypedValue().getUnderlyingValue();

            it = xdm.axisIterator(Axis.ATTRIBUTE, new net.sf.saxon.s9api.QName("value"));
            attr = (XdmNode) it.next();
            QNameValue val = (QNameValue)attr.getTypedValue().getUnderlyingValue();
            
            // XMLTools converts the Saxon QName values into the javax QNames the parent class
            // stores and compares.
            return new XBRLExplicitDimensionDefaultFilter(
                id, XMLTools.javaxQName(dim), XMLTools.javaxQName(val)
            );
        } catch (SaxonApiException e) {
            // Saxon errors are wrapped in LoaderException, the only checked exception this method
            // declares.
            throw new LoaderException(e);
        }
    }

}
