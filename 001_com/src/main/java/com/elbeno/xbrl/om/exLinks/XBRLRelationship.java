/*
 * Models one XBRL arc as a relationship from a source fragment to a target fragment inside an
 * extended link, and leaves the use, order and priority attributes implicit when they hold their
 * defaults (optional, 1 and 0). Construction stores the arcrole and both endpoints first, attaches
 * the parent link, and only then registers this relationship with its arcrole type and with each
 * endpoint; clear undoes those links. The arcrole type code is resolved on demand from the arcrole
 * URI, and the schema named by a matching arcroleRef is loaded when the container has no type for
 * that URI yet. Validation is dispatched by processor kind, either to core arc checks or to
 * table-linkbase checks on source and target types, and equals and hashCode cover the same fields.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcroleRefTargetIsNotSchema;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.formula.XBRLVariableParameter;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLConceptRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLDimensionRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTxbrlteAspectNodeFilterSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteAspectNodeFilterTargetError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteBreakdownTreeSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteBreakdownTreeTargetError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteDefinitionNodeSubtreeSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteDefinitionNodeSubtreeTargetError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteProhibitedDefinitionNodeSubtreeSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableBreakdownSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableBreakdownTargetError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableFilterSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableFilterTargetError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableParameterSourceError;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableParameterTargetError;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.linked.NodeImpl;

import org.apache.logging.log4j.Level;

public class XBRLRelationship extends XLinkElement implements XBRLGlueInterface, Serializable, XBRLValidation
{
    private static final long   serialVersionUID = -2563578354629769245L;
    public static final QName   useQName         = new QName("", "use");
    public static final QName   orderQName       = new QName("", "order");
    public static final QName   priorityQName    = new QName("", "priority");
    /**
     * Sorts by ascending order value; a missing order attribute counts as 1.0 through getOrder.
     * Orders of 1.0 and 2.5 compare as -1, so the 1.0 arc comes first.
     */
    public static final Comparator<XBRLRelationship> OrderComparator = new Comparator<XBRLRelationship>() {
        public int compare(XBRLRelationship r1, XBRLRelationship r2) {
            if (r1.getOrder().equals(r2.getOrder())) {
                return 0;
            }

            return r1.getOrder() > r2.getOrder() ? 1 : -1;
        }
    };

    /**
     * Same test as OrderComparator with the sign flipped, so that higher order values sort first.
     */
    public static final Comparator<XBRLRelationship> OrderComparatorReverse = new Comparator<XBRLRelationship>() {
        public int compare(XBRLRelationship r1, XBRLRelationship r2) {
            if (r1.getOrder().equals(r2.getOrder())) 
            {
                return 0;
            }

            return r1.getOrder() > r2.getOrder() ? -1 : 1;
        }
    };

    /**
     * Sorts by ascending order and breaks ties with the target's name in Clark notation without
     * prefix, so the ordering of same-order arcs is deterministic.
     */
    public static final Comparator<XBRLRelationship> OrderComparator2 = new Comparator<XBRLRelationship>() {
        public int compare(XBRLRelationship r1, XBRLRelationship r2) {
            if (r1.getOrder().equals(r2.getOrder())) 
            {
                XMLFragment f1 = r1.getTo();
                XMLFragment f2 = r2.getTo();
                // Element definitions are named by their declared QName and any other fragment by
                // its node name; both are rendered the same way so that the two strings can be
                // compared.
                String s1 = f1 instanceof XMLElementDefinition ? XMLTools.jClarkNoPrefix(((XMLElementDefinition)f1).getQName()) : XMLTools.jClarkNoPrefix(f1.getNodeName());
                String s2 = f2 instanceof XMLElementDefinition ? XMLTools.jClarkNoPrefix(((XMLElementDefinition)f2).getQName()) : XMLTools.jClarkNoPrefix(f2.getNodeName());
                return s1.compareTo(s2);
            }

            return r1.getOrder() > r2.getOrder() ? 1 : -1;
        }
    };
    
    /**
     * Source and target fragments; the constructors set them directly and register them later
     * through the deferred setters.
     */
    private XMLFragment         from;
    private XMLFragment         to;
    /**
     * DTS base this relationship belongs to; when it changes, setDTSBase moves both endpoints from
     * the old base to the new one.
     */
    private DTSBase             base             = null;
    /**
     * Chain link set only through setChain; getChain, getNext and getPrevious read it.
     */
    private XBRLRelationshipsChainLink theChain  = null;

    /**
     * Maps the numeric use code to its attribute text: 0 gives "optional" and 1 gives
     * "prohibited". Any other code raises an unchecked XBRLRuntimeException that wraps a schema
     * validation exception carrying the rejected value.
     */
    public static String getUse(int type) {
        String result;
        switch(type) {
        case 0:
            result = "optional";
            break;
        case 1:
            result = "prohibited";
            break;
        default:
            XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(2, Integer.valueOf(type));
            throw new XBRLRuntimeException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public XBRLRelationship generateNode() throws XBRLSerializationException {
        boolean serializeDefaultAttributes = 
                Boolean.parseBoolean(getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/serialization-output-default-values"));

        super.generateNode();
        String s = getAttributeValue(useQName);
        if (s != null) {
            // use="optional" is the default and is removed unless defaults must be written; any
            // other value, including "prohibited", stays.
            if(getUse(0).equals(s) && !serializeDefaultAttributes) {
                delAttribute(useQName);
            }
        } else if(serializeDefaultAttributes) {
            addAttribute(useQName, getUse(0));
        }

        String ss1 = getAttributeValue(orderQName);
        if (ss1 != null) {
            try {
                // for different representations of "1" (e.g.1.0)
                if (Double.parseDouble(ss1) == 1D && !serializeDefaultAttributes) {
                    delAttribute(orderQName);
                }
            } catch (NumberFormatException e) {
                // not a number, keep the attribute
            }
        } else if(serializeDefaultAttributes) {
            addAttribute(orderQName, "1");
        }
        
        String ss2 = getAttributeValue(priorityQName);
        if (ss2 != null) {
            try {
                // for different representations of "0" (e.g.0.0)
                if (Double.parseDouble(ss2) == 0D && !serializeDefaultAttributes) {
                    delAttribute(priorityQName);
                }
            } catch(NumberFormatException e) {
                // not a number, keep the attribute
            }
        } else if(serializeDefaultAttributes) {
            addAttribute(priorityQName, "0");
        }
                
        return this;
    }

    /**
     * Validation without caching; core processors get the arc checks, table processors get the
     * table arc type checks, and any other processor kind gets a null report.
     */
    private transient XBRLValidation  validation = new NoCacheValidation() {
                                            @Override
                                            protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor processor) {
                                                if (processor instanceof XBRLCoreProcessor) {
                                                    return XBRLRelationship.this.validateRelationship((XBRLCoreProcessor)processor);
                                                } else if (processor instanceof XBRLTableProcessor)  {
                                                    return XBRLRelationship.this.validateTableProcessor((XBRLTableProcessor)processor);
                                                } else {
                                                    return null;
                                                }
                                            }
                                       };

    /**
     * Reverse of getUse(int): only the exact text "prohibited" gives 1, and everything else,
     * including null and "optional", gives 0.
     */
    public static int getUse(String s) {
        if ("prohibited".equals(s)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Factory that forwards to the public constructor with the same arguments; the parent may be
     * null.
     */
    public static XBRLRelationship make(XBRLExtendedLink parent, QName name, XMLFragment from,
                                        XMLFragment to, XBRLArcroleType arcroletype, XBRLAttribute[] attributes,
                                        boolean presetParent) throws XBRLValidationException {
        return new XBRLRelationship(parent, name, from, to, arcroletype, attributes, presetParent); 
    }

    /**
     * Copy into another container; the superclass copies the node and cloneProps copies and
     * re-registers the arc properties.
     */
    private XBRLRelationship(DTSContainer container, XBRLRelationship source) throws XBRLValidationException {
        super(container, source);
        cloneProps(source);
    }

    /**
     * Builds an arc from a template element. The "arc" type is set only when the template supplies
     * none, and the parent's DTS base is taken before any registration.
     */
    public XBRLRelationship(XBRLExtendedLink parent, DTSContainer container,
                               XBRLArcroleType arcroletype, XMLFragment from, XMLFragment to, 
                               XMLFragment templateElement, XBRLAttribute[] attributes) throws XBRLValidationException {
        super(container, templateElement);
        if (getSType() == null) {
            setSType("arc");
        }
        setDTSBase(parent.getDTSBase());
        // Only writes the arcrole URI; the use is added to the arcrole type after the parent is
        // set.
        setArcroleTypeDeferredAddUse(arcroletype);
        
        if (attributes != null) {
            for (XBRLAttribute xbrlAttribute : attributes)
            {
                addAttribute(xbrlAttribute);
            }
        }
        // Endpoints are stored without registration here. hashCode caches a value that folds in
        // the parent, endpoints and arcrole code, so all of them are in place before this object
        // is handed to the parent, endpoints and arcrole type.
        setFromDeferred(from);
        setToDeferred(to);
        
        try {
            setParent(parent);
        } catch (XBRLInconsistentDTSException e) {
            // A validation exception carried as the cause is rethrown unchanged, and any other
            // cause is wrapped with code 525, which keeps the original validation error visible to
            // callers.
            Throwable cause = e.getCause();
            if(cause != e && cause instanceof XBRLValidationException) {
                throw (XBRLValidationException)cause;
            } else {
                throw new XBRLValidationException(525, e);
            }
        }
        
        // Registration happens only after the parent is attached: the arcrole type use first, then
        // the source and target back-links.
        setArcroleTypeDeferredAddUse();
        try {
            setFromDeferred();
            setToDeferred();
        } catch (XBRLInconsistentDTSException e) {
            throw new XBRLValidationException(525, e);
        }
    }

    public XBRLRelationship(XBRLExtendedLink parent, QName type, XMLFragment from, XMLFragment to,
            XBRLArcroleType arcroletype, XBRLAttribute[] attributes, boolean presetParent) throws XBRLValidationException
    {
        // parent is optional, the container is taken from the first non-null argument
        super(parent != null ? parent.getContainer() :
                from != null ? from.getContainer() :
                    to != null ? to.getContainer() :
                        arcroletype != null ? arcroletype.getContainer() : null);
        
        // The node name becomes the arc element type, and the "arc" type is always set, unlike in
        // the template constructor.
        setType(type);
        setSType("arc");
        setDTSBase(parent != null ? parent.getDTSBase() : null);
        setArcroleTypeDeferredAddUse(arcroletype);
        // Use and priority are normalized below only when the caller's attributes did not already
        // supply them.
        boolean addDefaultUse = true;
        boolean addZeroPriority = true;
        if (attributes != null)
        {
            for (XBRLAttribute xbrlAttribute : attributes)
            {
                if(xbrlAttribute.getNodeName().equals(useQName)) addDefaultUse = false;
                if(xbrlAttribute.getNodeName().equals(priorityQName)) addZeroPriority = false;
                addAttribute(xbrlAttribute);
            }
        }
        
        setFromDeferred(from);
        setToDeferred(to);
        
        // setUse(0) and setPriority(0) delete the attribute, so an arc without explicit values
        // reads back as use 0 and priority 0 through the getters' defaults.
        if(addDefaultUse) setUse(0);
        if(addZeroPriority) setPriority(0);
        
        try
        {
            // presetParent is passed straight to the parent's addRelationship; the public
            // setParent derives it from the container status instead.
            setParent(parent, presetParent);
        }
        catch (XBRLInconsistentDTSException e)
        {
            throw new XBRLValidationException(525, e);
        }
        try
        {
            setArcroleTypeDeferredAddUse();
            setFromDeferred();
            setToDeferred();
        }
        catch (XBRLInconsistentDTSException e)
        {
            throw new XBRLValidationException(525, e);
        }
    }

    /**
     * Copy within the same container; the arc properties are copied and registered again by
     * cloneProps.
     */
    private XBRLRelationship(XBRLRelationship relationship) throws XBRLValidationException {
        super(relationship);
        cloneProps(relationship);
    }
    
    @Override
    public void clear() throws Throwable  {
        if (theChain != null) 
        {		
            theChain.remove(this);
            if(theChain.size() == 0) 
            {
                theChain = null;
            }
        }
        setFrom((XMLFragment)null);
        setTo((XMLFragment)null);

        // The arcrole type use and the parent's relationship entry are removed only when a hash
        // value has been cached.
        if (cachedHash != null) 
        {
            Integer atc = getArcroleTypeCode();
            if (atc != null)
            {
                XBRLArcroleType att = getContainer().getArcroleType(atc);
                if (att != null)
                    att.delUse(this);
            }
            NodeImpl p = getParent();
            if (p != null && p instanceof XBRLExtendedLink) {
                ((XBRLExtendedLink)p).removeRelationship(this);
            }
        }
        
        base = null;
        
        if(from != null) {
            from.clear();
            from = null;
        }
        if(to != null) {
            to.clear();
            to = null;
        }
        // Releases the validation helper; validation methods called after clear would dereference
        // null.
        validation = null;
        super.clear();
    }

    @Override
    public XBRLRelationship clone() {
        try {
            return new XBRLRelationship(this);
        } catch (XBRLValidationException e) {
            throw new XBRLRuntimeException("Can't clone relationship", e);
        }
    }

    @Override
    public XBRLRelationship clone(DTSContainer container) {
        try {
            return new XBRLRelationship(container, this);
        } catch (XBRLValidationException e) {
            throw new XBRLRuntimeException("Can't clone relationship", e);
        }
    }

    /**
     * Copies the arc properties and then follows the same order as the constructors: values are
     * stored first and the arcrole use and endpoint back-links are registered after them. setOrder
     * and setPriority drop attributes equal to their defaults.
     */
    private void cloneProps(XBRLRelationship source) throws XBRLValidationException {
        setArcroleTypeDeferredAddUse(source.getArcroleType());
        setDTSBase(source.getDTSBase());
        setUse(source.getUse());
        setOrder(source.getOrder());
        setPriority(source.getPriority());
        setFromDeferred(source.getFrom());
        setToDeferred(source.getTo());
        setArcroleTypeDeferredAddUse();
        try {
            setFromDeferred();
            setToDeferred();
        } catch (XBRLInconsistentDTSException e) {
            throw new XBRLValidationException(525, e);
        }
    }
    
    /**
     * Compares two relationships and return true if they are identical.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the inherited state through s_equal2 and then arcrole code, base, source,
        // order, parent, priority, target and use; hashCode combines the same fields.
        if (this == obj) 
            return true;
        if(!super.s_equal2(obj)) 
            return false; 
        if (getClass() != obj.getClass())
            return false;

        XBRLRelationship other = (XBRLRelationship) obj;
        Integer arcroleI = getArcroleTypeCode();
        Integer arcroleV = other.getArcroleTypeCode();

        if (arcroleI == null) {
            if (arcroleV != null)
                return false;
        } else if(!arcroleI.equals(arcroleV)) {
            return false;
        }
        
        if (base == null) {
            if (other.base != null)
                return false;
        } else if (!base.equals(other.base)) {
            return false;
        }
        
        if (from == null) {
            if (other.from != null)
                return false;
        } else if (!from.equals(other.from)) {
            return false;
        }

        if (getOrder() == null) {
            if (other.getOrder() != null)
                return false;
        } else if (!getOrder().equals(other.getOrder())) {
            return false;
        }

        XBRLExtendedLink parentI = getParentXBRL();
        XBRLExtendedLink parentV = other.getParentXBRL();
        if (parentI == null) {
            if (parentV != null)
                return false;
        } else if (!parentI.equals(parentV)) {
            return false;
        }

        if (getPriority() != other.getPriority()) {
            return false;
        }
        if (to == null)
        {
            if (other.to != null)
            {
                return false;
            }
        } else if (!to.equals(other.to)) {
            return false;
        }

        if (getUse() != other.getUse()) {
            return false;
        }

        return true;
    }

    /**
     * Looks the type up by the code from getArcroleTypeCode, which may load the referenced schema
     * as a side effect.
     */
    public XBRLArcroleType getArcroleType() {
        return getContainer().getArcroleType(getArcroleTypeCode());
    }

    /**
     * Resolves the arcrole URI in this order: null when there is no container, then a static type
     * for the URI, then the first type registered for the URI, then the schema named by a matching
     * arcroleRef in the parent link's document.
     */
    public Integer getArcroleTypeCode() {
        String arcrole = getArcrole();
        DTSContainer container = getContainer();
        if (container == null)
            return null;
        
        XBRLArcroleType sarc = container.getStaticArcroleTypeByURI(arcrole);
        Integer result = sarc == null ? null : sarc.getCode();
        if(result == null) {
            try 
            {
                // An empty list for the URI throws IndexOutOfBoundsException, which is caught
                // below and means the type is not registered.
                result = container.getArcroleType(arcrole).get(0).getCode();
            } 
            catch (IndexOutOfBoundsException e) 
            {
                result = null;
            }
            if (result == null) 
            { // not registered yet, look for a corresponding arcroleRef
                try
                {
                    XBRLExtendedLink linkbase = getParentXBRL();
                    // Double quotes in the URI are doubled, which is how XPath escapes a quote
                    // inside a double-quoted string literal; for example, a"b becomes a""b. Each
                    // matching href is resolved against that arcroleRef's base URI.
                    XdmValue locations = linkbase.getParentXBRL().getXPath()
                            .evaluateList( "for $i in _rs__link:arcroleRef[@arcroleURI=_rs__xs:anyURI(\"" + String.valueOf(arcrole).replace("\"", "\"\"") + "\")] return resolve-uri($i/@_rs__xlink:href,base-uri($i))");                        
                    if (XMLTools.isNullOrEmpty(locations))
                    { // Arcrole type should be referenced if it is used on arc.
                        throw new XBRLValidationExceptionInvalidUseOfArcrole("The arcroleURI " + arcrole +" is used on an arc but declaration of the arcroleType cannot be found via arcroleRef. " + "Element is: " + getXPointerXPath2Scheme());
                    }
                    else
                    {
                        // Only the first matching arcroleRef is used.
                        String theUri = locations.itemAt(0).getStringValue();
                        XMLDocumentURI doc = null;
                        URI docUri = null;
                        try
                        {
                            docUri = new URI(theUri);
                        }
                        catch (URISyntaxException uriexc) 
                        {
                            throw new XBRLValidationExceptionEncapsulateURISyntaxException(uriexc, getFriendlyName(), theUri);
                        }
                        
                        try
                        {
                            XBRLExtendedLink xlink = getParentXBRL();
                            XBRLDocument xdoc = xlink == null? null : xlink.getParentDocument();
                            // Loads or finds the referenced document, passing the link's parent
                            // document when there is one.
                            doc = XBRLDocument.createDocument(getContainer(), docUri, null, true, xdoc);
                        }
                        catch (DTSDiscoveryException dtsexc) 
                        {
                            throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(dtsexc);
                        } catch (LicenseVerificationException licexc) {
                            throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(licexc, theUri);
                        }
                        // The target must be a taxonomy schema. The declared arcrole type's id
                        // must equal the href fragment; for example, an href ending in #myArc
                        // needs a type with id myArc.
                        if (doc instanceof XBRLTaxonomy)
                        {
                            result = ( (XBRLTaxonomy)doc).getArcroleTypeByURI(arcrole).getCode();
                            XBRLArcroleType arcroleType = container.getArcroleType(result);
                            String doc_role = arcroleType.getId();
                            String expected_role = docUri.getFragment();
                            if (!doc_role.equals(expected_role) ) {
                                throw new XBRLValidationExceptionInvalidUseOfArcrole("Arcrole type not found in the referenced schema. Id does not match.");
                            }
                        }
                        else
                        {
                            throw new XBRLValidationExceptionArcroleRefTargetIsNotSchema(this, arcrole, theUri);
                        }
                    }
                }
                catch (XBRLValidationException e) 
                {
                    throw new XBRLRuntimeException("Unexpected XBRLValidation Exception", e);
                }
            }                
        }
        return result;
    }

    @Override
    public Iterator<XBRLAttribute> getAttributes()
    {
        return new AttributeFilter(super.getAttributes(), new QName[] { useQName, orderQName, priorityQName }) {
            @Override
            public boolean shouldBeSkiped(XBRLAttribute attr) {
                // skipping XLink attribute
                QName qn = attr.getNodeName();
                // skipping "xmlns:" and default xmlns="..."
                return "http://www.w3.org/1999/xlink".equals(qn.getNamespaceURI())
                       || "http://www.w3.org/2000/xmlns/".equals(qn.getNamespaceURI());
            }
        };
    }

    public XBRLRelationshipsChainLink getChain() throws XBRLValidationException {
        // The result of getRelationshipsChain is discarded, and theChain is returned as it stands
        // afterwards; it is non-null only after something has called setChain.
        if(theChain == null) getFrom().getRelationshipsChain(getDTSBase(), getType());       
        return theChain;
    }

    public DTSBase getDTSBase() {
        return base;
    }

    @Override
    protected int getElementType() {
        return 1;
    }

    @Override
    public String getFriendlyName() {
        // 0x400 adds the arc type name, the low bits 0x3 select the default XPointer behaviour,
        // and SOURCE_DOCUMENT adds the file name.
        return getFriendlyName(0x403 | SOURCE_DOCUMENT);
    }
    
    @Override
    public String getFriendlyName(int options)
    {
        // Assembles up to three space-separated parts: the type name (bit 0x400), the relative
        // source file (SOURCE_DOCUMENT) and an XPointer. Bit 1 selects the shorthand pointer, bit
        // 2 selects the XPath2 pointer, and both or neither mean shorthand with a fall-back to
        // XPath2.
        StringBuilder friendlyNameText = new StringBuilder();
        boolean hasName = false;
        if ((options & 0x400) == 0x400)
        {
            friendlyNameText.append(getFriendlyNameRelationshipType(getNodeName()));
            hasName = true;
        }
        if ((options & SOURCE_DOCUMENT) == SOURCE_DOCUMENT)
        {
            String baseUri = getDocumentRoot().getBaseURI();
            if (friendlyNameText.length() > 0) friendlyNameText.append(' '); 
            friendlyNameText.append(String.format(Messages.getString("OnFile"), getContainer().getRelativeURI(baseUri) ));
        }

        // For example, options 0x401 give the type name plus only the shorthand pointer; if this
        // arc has no shorthand pointer, no pointer part is added.
        boolean defaultOption = (options & 3) == 3 || (options & 3) == 0;
        String  xPointer = null;
        String  xPointerSchemeLabel = null;
        if(defaultOption)
        {
            xPointer = getXPointerShorthandScheme();
            xPointerSchemeLabel = "AtXPointer";
            if (xPointer == null)
            {
                xPointer = getXPointerXPath2Scheme();
                xPointerSchemeLabel = "AtXPath";
            }
        }
        else if ((options & 1) == 1)
        {
            xPointer = getXPointerShorthandScheme();
            xPointerSchemeLabel = "AtXPointer";
        }
        else if ((options & 2) == 2)
        {
            xPointer = getXPointerXPath2Scheme();
            xPointerSchemeLabel = "AtXPath";
        }
        if (xPointer != null && xPointerSchemeLabel != null)
        {
            if ((options & SOURCE_DOCUMENT) == SOURCE_DOCUMENT)
            {
            	String baseUri = getDocumentRoot().getBaseURI();
            	// When the file is already named, its base URI is trimmed from the front of the
            	// pointer so that it is not repeated.
            	if (xPointer.startsWith(baseUri)) xPointer = xPointer.substring(baseUri.length());
            }
            if (friendlyNameText.length() > 0) friendlyNameText.append(' ');
            friendlyNameText.append(String.format(Messages.getString(xPointerSchemeLabel), xPointer));
        }
        // Without the type name, a generic label with a pointer is appended, always falling back
        // to XPath2; it can repeat the pointer already added above.
        if (!hasName)
        {
            xPointer = getXPointerShorthandScheme();
            if (xPointer == null)
            {
                xPointer = getXPointerXPath2Scheme();
            }
            friendlyNameText.append(String.format(Messages.getString("XBRLRelationship.0"), xPointer ));
        }
        return friendlyNameText.toString();
    }

    /**
     * Maps the standard arc element names to localized type labels. Definition and generic arcs
     * also show the last path segment of the arcrole, so an arcrole ending in /parent-child shows
     * parent-child, and a URI with no '/' is shown whole because lastIndexOf returns -1.
     */
    private Object getFriendlyNameRelationshipType(QName qn)
    {
        if (PresentationLinkbase.standard_arc.equals(qn)) return String.format(Messages.getString("XBRLRelationship.type"), Messages.getString("Presentation"));
        if (CalculationLinkbase.standard_arc.equals(qn)) return String.format(Messages.getString("XBRLRelationship.type"), Messages.getString("Calculation"));
        if (LabelLinkbase.standard_arc.equals(qn)) return String.format(Messages.getString("XBRLRelationship.type"), Messages.getString("Label"));
        if (DefinitionLinkbase.standard_arc.equals(qn)) 
        {
            String arcroleLongName = getArcrole();
            int positionStart = arcroleLongName.lastIndexOf('/');
            return String.format(Messages.getString("XBRLRelationship.type"), String.format(Messages.getString("Definition"), arcroleLongName.substring(positionStart+1)));
        }
        if (ReferenceLinkbase.standard_arc.equals(qn)) return String.format(Messages.getString("XBRLRelationship.type"), Messages.getString("Reference"));
        if (FootnoteLinkbase.standard_arc.equals(qn)) return String.format(Messages.getString("XBRLRelationship.type"), Messages.getString("Footnote"));
        if (GenericLinkbase.standard_arc.equals(qn)) 
        {
            String arcroleLongName = getArcrole();
            int positionStart = arcroleLongName.lastIndexOf('/');
            return String.format(Messages.getString("XBRLRelationship.type"), String.format(Messages.getString("Generic"), arcroleLongName.substring(positionStart+1)));
        }
        return String.format(Messages.getString("XBRLRelationship.type"), XMLTools.qnameToString3(qn));
    }

    public XMLFragment getFrom() {
        return from;
    }

    /**
     * Iterates the relationships following this one in its chain; like getChain, this depends on
     * theChain having been set through setChain.
     */
    public Iterator<XBRLRelationship> getNext() {
        if(theChain == null) getFrom().getRelationshipsChain(getDTSBase(), getType());
        return theChain.getNext().iterator();
    }

    @Override
    public Iterator<XMLFragment> getObjectsFrom() throws XBRLValidationException {
        // A new arc helper is built on every call from this relationship and its current arcrole
        // type code.
        return new XBRLArc(this, getArcroleTypeCode()).getObjectsFrom();
    }
    
    @Override
    public Iterator<XMLFragment> getObjectsTo() throws XBRLValidationException {
        return new XBRLArc(this, getArcroleTypeCode()).getObjectsTo();
    }

    /**
     * A missing order reads as 1.0; Double.valueOf throws NumberFormatException for text that is
     * not a number, such as a value kept by generateNode.
     */
    public Double getOrder() {
        String order = getAttributeValue(orderQName);
        if (order == null) {
            return 1D;
        } else {
            return Double.valueOf(order);
        }
    }

    @Override
    public XBRLExtendedLink getParentXBRL() {
        // Narrows the inherited parent; a parent that is not an extended link is reported as null.
        XMLFragment p = super.getParentXBRL();
        if(p instanceof XBRLExtendedLink) {
            return (XBRLExtendedLink) p;
        } else {
            return null;
        }
    }

    /**
     * Mirror of getNext for the relationships that come before this one in the chain.
     */
    public Iterator<XBRLRelationship> getPrevious() {
        if(theChain == null) getFrom().getRelationshipsChain(getDTSBase(), getType());
        return theChain.getPrev().iterator();
    }

    @Override
    public int getPriority() {
        // A missing priority reads as 0; Integer.parseInt accepts only integer text and throws
        // NumberFormatException on anything else, including "0.0".
        String priority = getAttributeValue(priorityQName);
        if (priority == null) {
            return 0;
        } else {
            return Integer.parseInt(priority);
        }
    }

    /**
     * Adds a resource identifier to table error messages; any fragment that is not a resource
     * gives an empty string.
     */
    private String getResourceOrFragmentIdentifierForErrorMessage(XMLFragment f) {
        if (f instanceof XBRLResource) {
            return "Resource identifier: '" + XBRLResource.getResourceIdentifier((XBRLResource) f) + "'";
        } else {
            return "";
        }
    }

    public XMLFragment getSource() {
        return getFrom();
    }

    public XMLFragment getTarget() {
        return getTo();
    }

    public XMLFragment getTo() {
        return to;
    }

    @Override
    public synchronized int hashCode() {
        if (cachedHash != null) {
            return cachedHash;
        }
        
        final int PRIME = 57;
        int result = super.hashCode();
        Integer arcroleType = getArcroleTypeCode();
        result = PRIME * result + ((arcroleType == null) ? 0 : arcroleType.hashCode());
        result = PRIME * result + ((base == null) ? 0 : base.hashCode());
        result = PRIME * result + ((from == null) ? 0 : from.hashCode());
        Double order = getOrder();
        result = PRIME * result + ((order == null) ? 0 : order.hashCode());
        XBRLExtendedLink parentI = getParentXBRL();
        result = PRIME * result + ((parentI == null) ? 0 : parentI.hashCode());
        result = PRIME * result + getPriority();
        result = PRIME * result + ((to == null) ? 0 : to.hashCode());
        result = PRIME * result + getUse();
        cachedHash = result;

        return cachedHash;
    }

    public QName getType() {
        return getNodeName();
    }
    
    /**
     * Absent means optional (0); any text other than "prohibited" also maps to 0.
     */
    @Override
    public int getUse() {
        String use = getAttributeValue(useQName);

        if (use == null) {
            return 0;
        } else {
            return getUse(use);
        }
    }

    @Override
    public boolean isHashDependsOnAtribute(QName qn) {
        return super.isHashDependsOnAtribute(qn) 
                && !"http://www.w3.org/1999/xlink".equals(qn.getNamespaceURI())
                && !useQName.equals(qn) && !orderQName.equals(qn) && !priorityQName.equals(qn);
    }
    
    @Override
    public XBRLValidationReport getValidationReport()
    {
        return validation.getValidationReport();
    }
    
    @Override
    public void invalidate()
    {
        validation.invalidate();
    }

    @Override
    public boolean invalidate(XBRLValidation.Direction direction)
    {
        return validation.invalidate(direction);
    }

    @Override
    public boolean isOnValidation()
    {
        return validation.isOnValidation();
    }

    @Override
    public void setArcrole(String arcroleString)
    {
        // Picks the first type registered for the URI; with none registered, the arcrole is
        // cleared and any existing type use is removed.
        List<XBRLArcroleType> types = getContainer().getArcroleType(arcroleString);
        if (!types.isEmpty())
        {
            setArcroleType(types.get(0));
        }
        else
        {
            setArcroleType(null);
        }
    }

    public void setArcroleType(XBRLArcroleType arcroletype)
    {
        Integer arcroleTypeCode = getArcroleTypeCode();
        if ((arcroleTypeCode != null && arcroletype != null && arcroleTypeCode.equals(arcroletype.getCode())) || (arcroleTypeCode == null && arcroletype == null)) return;
        
        if (arcroleTypeCode != null)
        {
            getContainer().getArcroleType(arcroleTypeCode).delUse(this);
        }
        try
        {
            if (arcroletype != null)
            {
                super.setArcrole(arcroletype.getRoleAndArcroleURI());
                arcroletype.addUse(this);
            }
            else
            {
                super.setArcrole(null);
            }
        }
        catch (XBRLValidationException e)
        {
            throw new XBRLRuntimeException(e.getMessage(), e);
        }
    }

    private void setArcroleTypeDeferredAddUse()
    {
        Integer atc = getArcroleTypeCode();
        if (atc != null)
        {
            XBRLArcroleType att =  getContainer().getArcroleType(atc);
            try
            {
                super.setArcrole(att.getRoleAndArcroleURI());
            }
            catch (XBRLValidationException e)
            {
                // ignored
            }
            att.addUse(this);
        }
    }

    /**
     * Writes only the arcrole attribute and does not touch the type's use list; the no-argument
     * overload does that later.
     */
    private void setArcroleTypeDeferredAddUse(XBRLArcroleType arcroletype)
    {
        try
        {
            super.setArcrole(arcroletype != null ? arcroletype.getRoleAndArcroleURI() : null);
        }
        catch (XBRLValidationException e)
        {
            throw new XBRLRuntimeException(e.getMessage(), e);
        }
    }

    public void setChain(XBRLRelationshipsChainLink chain) {
        theChain = chain;
    }

    /**
     * Endpoints are moved from the old base to the new one only when a base was already set; on
     * the first assignment from null, the endpoints are not notified.
     */
    public void setDTSBase(DTSBase base) {
        if (getDTSBase() != null) {
            if (getFrom() != null) {
                getFrom().changeBase(getDTSBase(), base);
            }
            if (getTo() != null) {
                getTo().changeBase(getDTSBase(), base);
            }
        }

        this.base = base;
    }

    /**
     * No-op for the same or both-null endpoint. Otherwise the back-link moves from the old source
     * to the new one, and for XLink elements the label overload also updates the arc's own from
     * reference.
     */
    public void setFrom(XMLFragment from) throws XBRLInconsistentDTSException {
        XMLFragment oldFrom = getFrom();
        if ((oldFrom != null && oldFrom.equals(from)) || (oldFrom == null && from == null)) {
            return;
        }
        
        if (oldFrom != null) {
            oldFrom.removeFromRelationship(this);
        }

        this.from = from;
        if (from != null) {
            from.addFromRelationship(this);
            if (from instanceof XLinkElement) {
                try {
                    setFrom(((XLinkElement) from).getLabel());
                } catch (XBRLValidationException e) {
                    throw new XBRLRuntimeException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Registers the source stored by the one-argument setter, without the equality check or
     * unregistering, so it must run once per stored value.
     */
    private void setFromDeferred() throws XBRLInconsistentDTSException {
        if (from != null) {
            from.addFromRelationship(this);
            if (from instanceof XLinkElement) {
                try {
                    setFrom(((XLinkElement) from).getLabel());
                } catch (XBRLValidationException e) {
                    throw new XBRLRuntimeException(e.getMessage(), e);
                }
            }
        }
    }

    private void setFromDeferred(XMLFragment from) {
        this.from = from;
    }

    @Override
    public void setId(String id) throws XBRLInconsistentDTSException {
        String oldId = getId();
        try {
            super.setId(id);
            XBRLExtendedLink p = getParentXBRL();
            if(p != null) {
                XBRLDocument doc = p.getParentDocument();
                if(doc != null) doc.changeElementId(this, oldId, id);
            }
        } catch(XBRLInconsistentDTSException e) {
            // restore id value
            setId(oldId);
            throw e;
        }
    }

    /**
     * Null or 1.0 removes the attribute because 1 is the default; any other value is written with
     * Double.toString, so 2 becomes "2.0". Returns the previous effective order.
     */
    public Double setOrder(Double newValue) {
        Double oldOrder = getOrder();
        if (newValue == null || newValue.doubleValue() == 1D) {
            delAttribute(orderQName);
        } else {
            addAttribute(orderQName, newValue.toString());
        }
        return oldOrder;
    }

    /**
     * @param newParent XBRLExtendedLink which is the context
     *                  for this relationship
     * @return boolean TRUE if newParent was assigned AND
     * it was different from the old parent, i.e. parent
     * was actually changed
     */
    public boolean setParent(XBRLExtendedLink newParent) throws XBRLInconsistentDTSException
    {
        // Marks the parent as preset once the container has reached the INFOSET status or a later
        // one.
        return setParent(newParent, 
                getContainer().getStatus().ordinal() >= DTSContainer.Status.INFOSET.ordinal());
    }
    
    private boolean setParent(XBRLExtendedLink newParent, boolean presetParent) 
        throws XBRLInconsistentDTSException
    {
        // Returns false when the parent is unchanged. Otherwise the arc leaves the old link, is
        // attached as raw parent, and is added to the new link, which is then marked dirty.
        XBRLExtendedLink oldParent = getParentXBRL();
        if ((oldParent != null && oldParent.equals(newParent)) || (oldParent == null && newParent == null)) return false;
        if (oldParent != null) oldParent.removeRelationship(this);
        
        setRawParent(newParent);
        if (newParent != null)
        {
            newParent.addRelationship(this, presetParent);
            newParent.setDirty();
        }
        return true;
    }

    /**
     * Null or 0 removes the attribute, since getPriority reads a missing value as 0; returns the
     * previous effective priority.
     */
    public Integer setPriority(Integer newValue) {
        Integer oldPriority = getPriority();
        if (newValue == null || newValue.intValue() == 0) {
            delAttribute(priorityQName);
        } else {
            addAttribute(priorityQName, newValue.toString());
        }
        return oldPriority;
    }

    /**
     * Same contract as setFrom, applied to the target: the back-link moves between targets, and
     * for XLink elements the target label is written too.
     */
    public void setTo(XMLFragment to) throws XBRLInconsistentDTSException {
        XMLFragment oldTo = getTo();
        if (oldTo != null && oldTo.equals(to) || (oldTo == null && to == null)) {
            return;
        }

        if (oldTo != null) {
            oldTo.removeToRelationship(this);
        }

        this.to = to;
        if (to != null) {
            to.addToRelationship(this);
            if (to instanceof XLinkElement) {
                try {
                    setTo(((XLinkElement) to).getLabel());
                } catch (XBRLValidationException e) {
                    throw new XBRLRuntimeException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Target counterpart of the deferred source registration; it also must not run twice for the
     * same stored target.
     */
    private void setToDeferred() throws XBRLInconsistentDTSException {
        if (to != null) {
            to.addToRelationship(this);
            if (to instanceof XLinkElement) {
                try {
                    setTo(((XLinkElement) to).getLabel());
                } catch (XBRLValidationException e) {
                    throw new XBRLRuntimeException(e.getMessage(), e);
                }
            }
        }
    }

    private void setToDeferred(XMLFragment to) {
        this.to = to;
    }

    public void setType(QName type) {
        setNodeName(type);
    }
    
    /**
     * Null or 0 removes the attribute, 1 writes "prohibited", and any other code throws through
     * getUse(int); returns the previous effective use.
     */
    public Integer setUse(Integer newValue) {
        Integer oldUse = getUse();
        if (newValue == null || newValue.intValue() == 0) {
            delAttribute(useQName);
        } else {
            addAttribute(useQName, getUse(newValue.intValue()));
        }
        return oldUse;
    }

    @Override
    public XBRLValidationReport validate(XBRLPlugInProcessor processor) {
        return validation.validate(processor);
    }

    /**
     * Only non-static arcrole types are checked, and each must declare this arc's element name
     * among the elements it may be used on; otherwise one error naming the document, arcrole and
     * element is added.
     */
    private XBRLValidationReport validateArcroleType(XBRLCoreProcessor theCoreInfo) {
        XBRLArcroleType arcroletype = getArcroleType();
        XBRLValidationReport xBRLValidationReport = new XBRLValidationReport(getContainer());
        if(!arcroletype.isStatic()) {
            if(!arcroletype.isUsedOn(getNodeName())) {
                String optionalFilePart = getContainerDocumentURI() == null ? "(null)" : getContainerDocumentURI().toString();
                XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement emsg =
                        new XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement(optionalFilePart, arcroletype.getRoleAndArcroleURI(), getNodeName().toString());
                xBRLValidationReport.addException(emsg);
            }
        }
        return xBRLValidationReport;
    }

    /**
     * Returns null for an arc without a parent link. Otherwise it merges the arcrole usage check
     * with the parent link's own checks for this relationship.
     */
    private XBRLValidationReport validateRelationship(XBRLCoreProcessor theCoreInfo) {
        XBRLValidationReport xBRLValidationReport;
        XBRLExtendedLink parent = getParentXBRL();
        if (parent == null)
            return null;

        // The message is built only when debug logging is enabled, so the from and to text is not
        // computed otherwise.
        if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG))
        {
            StringBuilder theParamsPrint = new StringBuilder();
            String theTypePrint = XMLTools.qnameToString2(getType());
            String theFromLocatorPrint = getFromTxt();
            String theToLocatorPrint =getToTxt();
            theParamsPrint.append("Validating Relationship: ").append(theTypePrint).append(" from(");
            theParamsPrint.append(theFromLocatorPrint).append(") --> to(").append(theToLocatorPrint).append(")");
            getContainer().log.log(Level.DEBUG, theParamsPrint);
        }

        xBRLValidationReport = new XBRLValidationReport(getContainer())
                                .merge(validateArcroleType(theCoreInfo))
                                .merge(parent.validateNewRelationship(this));

        return xBRLValidationReport;
    }
    
    private XBRLValidationReport validateTableProcessor(XBRLTableProcessor theCoreInfo)
    {
        XBRLValidationReport result = new XBRLValidationReport(theCoreInfo.getContainer());
        XBRLArcroleType arcrole = getArcroleType();
        
        if (arcrole.equals(theCoreInfo.getTableBreakdownArcroleType()))
        {
            if (!(getFrom() instanceof XBRLTable))
            {
                result.addException(
                        new XTxbrlteTableBreakdownSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (!(getTo() instanceof XBRLBreakdown))
            {
                result.addException(
                        new XTxbrlteTableBreakdownTargetError(theCoreInfo.getSpecificationVersion(), ""));           
            }
        }
        else if (arcrole.equals(theCoreInfo.getBreakdownTreeArcroleType()))
        {
            if (!(getFrom() instanceof XBRLBreakdown))
            {
                result.addException(
                        new XTxbrlteBreakdownTreeSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (!(getTo() instanceof XBRLDefinitionNode))
            {
                result.addException(
                        new XTxbrlteBreakdownTreeTargetError(theCoreInfo.getSpecificationVersion(), ""));           
            }
        }
        else if (arcrole.equals(theCoreInfo.getAspectNodeFilterArcroleType()))
        {
            if (!(getFrom() instanceof XBRLAspectNode))
            {
                result.addException(
                        new XTxbrlteAspectNodeFilterSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (!(getTo() instanceof XBRLFormulaFilter))
            {
                result.addException(
                        new XTxbrlteAspectNodeFilterTargetError(theCoreInfo.getSpecificationVersion(), ""));           
            }
        }
        else if (arcrole.equals(theCoreInfo.getTableParameterArcroleType()))
        {
            if (!(getFrom() instanceof XBRLTable))
            {
                result.addException(
                        new XTxbrlteTableParameterSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (!(getTo() instanceof XBRLVariableParameter))
            {
                result.addException(
                        new XTxbrlteTableParameterTargetError(theCoreInfo.getSpecificationVersion(), ""));           
            }
        }
        else if (arcrole.equals(theCoreInfo.getTableFilterArcroleType()))
        {
            if (!(getFrom() instanceof XBRLTable))
            {
                result.addException(
                        new XTxbrlteTableFilterSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (!(getTo() instanceof XBRLFormulaFilter))
            {
                result.addException(
                        new XTxbrlteTableFilterTargetError(theCoreInfo.getSpecificationVersion(), ""));           
            }
        }
        else if (arcrole.equals(theCoreInfo.getDefinitionNodeSubtreeArcroleType()))
        {
            // Subtree arcs need a definition node as source, but dimension and concept
            // relationship nodes are rejected as sources; such a node can trigger the
            // prohibited-source error without the general source error.
            XMLFragment from = getFrom();
            if (!(from instanceof XBRLDefinitionNode))
            {
                result.addException(
                        new XTxbrlteDefinitionNodeSubtreeSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            if (from instanceof XBRLDimensionRelationshipNode || from instanceof XBRLConceptRelationshipNode)
            {
                result.addException(
                        new XTxbrlteProhibitedDefinitionNodeSubtreeSourceError(theCoreInfo.getSpecificationVersion(), ""));           
            }
            // Only the target error carries a resource identifier, taken from the target when it
            // is a resource.
            XMLFragment to = getTo();
            if (!(to instanceof XBRLDefinitionNode))
            {
                result.addException(
                        new XTxbrlteDefinitionNodeSubtreeTargetError(theCoreInfo.getSpecificationVersion(), getResourceOrFragmentIdentifierForErrorMessage(to)));           
            }            
        }
        return result;
    }
}
