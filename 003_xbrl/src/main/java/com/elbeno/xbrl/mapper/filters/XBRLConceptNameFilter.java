package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

/**
 * An XBRL filter based on a concept name
 * 
 *
 */
public class XBRLConceptNameFilter implements XBRLFacetFilter {

    /** The concept name */
    private QName name = null;

    /** The filter id */
    private String id;

    /**
     * Constructor.
     * 
     * @param id The filter id
     * @param name The concept name
     */
    public XBRLConceptNameFilter(String id, QName name) {
        this.id = id;
        this.setConceptName(name);
    }

    /**
     * Set the concept name
     * 
     * @param name The concept name
     */
    public void setConceptName(QName name) {
        this.name = name;
    }

    /**
     * @return The concept name
     */
    public QName getConceptName() {
        return this.name;
    }

    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#matches(com.elbeno.xbrl.om.instance.XBRLFact, com.elbeno.xbrl.mapper.filters.XBRLFilterContext)
     */
    public boolean matches(XBRLFact fact, XBRLFilterContext fctx) {
        // QName equality compares namespace URI and local part only, so a fact whose name uses a
        // different prefix for the same namespace still matches.
        return fact.getNodeName().equals(this.name);
    }
    
    /**
     * @see com.elbeno.xbrl.mapper.filters.XBRLFacetFilter#createFilterNode(com.elbeno.xbrl.om.DTSContainer)
     */
    public XMLFragment createFilterNode(DTSContainer container) {
        XMLFragment node = new XMLFragment(
            container, "conceptNameFilter", MapNamespaceResolver.loaderNs
        );
        if (this.id != null) {
            node.addAttribute("id", this.id);
        }
        QName qname = this.getConceptName();
        
        // [prefix]:[localPart], falling back to "tx" when there is no prefix
        String prefix = qname.getPrefix();
        // An empty or blank prefix is replaced so the value is always a prefixed name: a name with
        // namespace N, local part Revenue and no prefix is written as tx:Revenue with tx bound to
        // N.
        if (prefix.trim().isEmpty()) {
            prefix = "tx";
        }
        node.addNamespace(prefix, qname.getNamespaceURI());
        node.setValue(prefix + ":" + qname.getLocalPart());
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

        // The element's atomized value must be a QNameValue, that is, typed as xs:QName; its
        // prefix is kept so createFilterNode can write the name back with it.
        try {
            // Get the ID
            String id = xdm.getAttributeValue(new net.sf.saxon.s9api.QName("id"));
            
            // Get the concept name
            QNameValue qv = (QNameValue) xdm.getUnderlyingNode().atomize();
            
            // Create the qname
            QName qn = new QName(qv.getNamespaceURI(), qv.getLocalName(), qv.getPrefix());
            
            // Create the filter
            return new XBRLConceptNameFilter(id, qn);
        } catch (XPathException e) {
            throw new LoaderException(e);
        }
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
