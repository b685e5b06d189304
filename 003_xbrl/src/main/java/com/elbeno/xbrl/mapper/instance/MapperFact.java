/*
 * Turns one mapping rule from the mapper document into XBRL facts, and keeps the rule's settings
 * as attributes on its own XML element. The mapIdentifier, contextRef, unitRef, sectionRef,
 * sourceRef, multi and concept attributes are resolved on demand through the owning MapperBase,
 * and the element's local name alone decides whether the rule is an item, tuple or group. getFacts
 * drives one run: it notifies the data source, checks the section rule, builds an item or tuple
 * fact through doItem or doTuple, then attaches fact-footnote links before notifying the source
 * that the fact is done. Child rules are tracked in three places that the add and delete methods
 * keep in step: the vFacts list, the XML children and the factsContent index, with registration
 * passed up the parent chain. hashCode caches its result, after which setContext refuses to switch
 * to a different context.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.dts.history.ApiHistoricalEventImpl;
import com.elbeno.xbrl.dts.history.HasSomethingToSay;
import com.elbeno.xbrl.mapper.HasMapperFacts;
import com.elbeno.xbrl.mapper.ListMapperFacts;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.mapper.Messages;
import com.elbeno.xbrl.mapper.source.HasDataFile;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FastXMLFragmentContent;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLMapExceptionFact;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLFactsListImpl;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.XMLTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Java class for fact element definition.
 * 
 */
@SuppressWarnings("nls")
public class MapperFact extends XMLFragment implements HasMapperFacts  {
    private static final long serialVersionUID = -2345502956323279640L;

    /** All facts */
    public static final int ALL = -1;
    /** Single facts */
    public static final int SINGLE = -2;
    /** Prev */
    public static final int PREV = -3;
    
    /**
     * Element names in the mapper namespace that setType writes and getType reads back, so the
     * node name is the only place the rule's type is kept.
     */
    public static final QName itemDocNode = new QName(MapNamespaceResolver.mapperNs4, "item");
    public static final QName tupleDocNode = new QName(MapNamespaceResolver.mapperNs4, "tuple");
    public static final QName groupDocNode = new QName(MapNamespaceResolver.mapperNs4, "group");
    
    /**
     * Registry used to resolve every *Ref attribute into its object (context, unit, section,
     * source) each time a getter is called; no resolved object is cached on this node.
     */
    private MapperBase mapperBase;
    /**
     * Ordered child rules, created lazily by getVFacts; the add and delete methods keep it aligned
     * with the XML children and with factsContent.
     */
    private ListMapperFacts vFacts = null;
    /**
     * Lazily built index of child rules that also takes part in hashCode and equals; being
     * transient, it is null after deserialization until getFactsContent rebuilds it.
     */
    private transient FastXMLFragmentContent<MapperFact> factsContent = null;

    /**
     * Constructor with parent.
     * 
     * @param mapperBase
     */
    public MapperFact(MapperBase mapperBase) {
        // Sets no node name here, unlike the two-argument form, so getType has nothing to work
        // from until a name is assigned elsewhere.
        super(mapperBase.getMapperDoc().getContainer());
        this.mapperBase = mapperBase;
    }
    
    public MapperFact(MapperBase mapperBase, Type type) {
        super(mapperBase.getMapperDoc().getContainer());
        this.setType(type);
        this.mapperBase = mapperBase;
    }

    /**
     * A null type, or any value not tested below, leaves the current node name unchanged.
     */
    private void setType(Type type) {
        if (type == Type.ITEM) {
            setNodeName(itemDocNode);
        } else if (type == Type.GROUP) {
            setNodeName(groupDocNode);
        } else if (type == Type.TUPLE) {
            setNodeName(tupleDocNode);
        }
    }
    
    /**
     * Constructor with parent and all fields.
     * 
     * @param mapperBase
     * @param type
     * @param parent
     * @param source
     * @param context
     * @param mapIdentifier
     * @param concept
     * @param unit
     * @param multi
     */
    public MapperFact(MapperBase mapperBase, Type type, HasMapperFacts parent, XBRLDataSource source, MapperContext context,
            String mapIdentifier, QName concept, XBRLUnit unit, int multi) {
        this(mapperBase, type);
        // The parent is attached before the source is set, because setSource may register a new
        // source with mapperBase.
        this.setRawParent((XMLFragment) parent);

        try {
            // A lookup failure while finding the source's key is swallowed; sourceRef then stays
            // unset, getSource returns null and getFacts skips every source-dependent step.
            this.setSource(source);
        } catch (MapConfigurationFileException e) {
            // ignored
        }
        this.setContext(context);
        this.setMapIdentifier(mapIdentifier);
        this.setConcept(concept);
        this.setUnit(unit);
        // Passing ALL stores no attribute at all, since getMulti treats an absent attribute as
        // ALL.
        this.setMulti(multi);
    }

    /**
     * Gets the value of the MapIdentifier property.
     * 
     * @return possible object is {@link String }
     */
    public String getMapIdentifier() {
        // The attribute has no namespace, and the raw string is returned; setMapIdentifier never
        // stores an empty value.
        return getAttributeValue(new QName("mapIdentifier"));
    }

    /**
     * Sets the value of the MapIdentifier property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setMapIdentifier(String value) {
        // Null and empty both remove the attribute, so an empty identifier is never written to the
        // document.
        if (value != null && !value.isEmpty()) {
            this.addAttribute("mapIdentifier", value);
        } else {
            this.delAttribute("mapIdentifier");
        }
    }

    /**
     * Gets the value of the context property.
     * 
     * @return the context
     */
    public MapperContext getContext() {
        // Resolved by id on every call, so the link holds only as long as mapperBase still knows a
        // context under the stored id.
        return mapperBase.getContextById(this.getContextRef());
    }
    
    /**
     * @return the contextRef
     */
    public String getContextRef() {
        return getAttributeValue(new QName("contextRef"));
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *            allowed object is {@link MapperContext }
     */
    public void setContext(MapperContext value) {
        if (value != null) {
            // A non-null cachedHash means hashCode has already run and contextRef is part of that
            // hash, so only a first assignment or the same context is allowed from then on; when
            // no old context resolves, the new one is accepted.
            if (this.cachedHash == null) {
                this.setContextRef(value.getId());
            } else {
                MapperContext oldContext = getContext();
                if (oldContext != null && !oldContext.equals(value)) {
                    throw new RuntimeException("Attempt to change a context might produce inconsistencies. Create a new Fact instead!");
                }
                setContextRef(value.getId());
            }
        } else {
            // Clearing the context is allowed even after the hash has been cached.
            this.setContextRef(null);
        }
    }

    /**
     * @param contextRef
     *            the contextRef to set
     */
    void setContextRef(String contextRef) {
        if (contextRef != null && !contextRef.isEmpty()) {
            this.addAttribute("contextRef", contextRef);
        } else {
            this.delAttribute("contextRef");
        }
    }

    /**
     * Gets the value of the unit property.
     * 
     * @return possible object is {@link XBRLUnit }
     */
    public XBRLUnit getUnit() {
        // The unit is resolved through mapperBase from the stored id only; the XBRLUnit object
        // itself is not kept.
        return mapperBase.getUnitById(this.getUnitRef());
    }

    /**
     * @return the unitRef
     */
    public String getUnitRef() {
        return getAttributeValue(new QName("unitRef"));
    }
    
    /**
     * Sets the value of the unit property.
     * 
     * @param value
     *            allowed object is {@link XBRLUnit }
     */
    public void setUnit(XBRLUnit value) {
        if (value != null) {
            // Only the unit's id is stored; a unit whose id is null or empty removes unitRef.
            this.setUnitRef(value.getId());
        } else {
            this.setUnitRef(null);
        }
    }

    /**
     * @param unitRef
     *            the unitRef to set
     */
    void setUnitRef(String unitRef) {
        if (unitRef != null && !unitRef.isEmpty()) {
            this.addAttribute("unitRef", unitRef);
        } else {
            this.delAttribute("unitRef");
        }
    }

    /**
     * @return the section
     */
    public MapperSection getSection() {
        // The section is looked up by the stored key each call; a missing attribute passes null to
        // mapperBase.
        return mapperBase.getSectionForKey(this.getSectionRef());
    }

    /**
     * @return the section reference
     */
    public String getSectionRef() {
        return getAttributeValue(new QName("sectionRef"));
    }

    /**
     * @param value
     *            the section to set
     */
    public void setSection(MapperSection value) {
        if (value != null) {
            this.setSectionRef(value.getId());
        } else {
            this.setSectionRef(null);
        }
    }

    /**
     * @param sectionRef
     *            the section reference to set
     */
    private void setSectionRef(String sectionRef) {
        if (sectionRef != null && !sectionRef.isEmpty()) {
            this.addAttribute("sectionRef", sectionRef);
        } else {
            this.delAttribute("sectionRef");
        }
    }

    /**
     * @return the source reference
     */
    public String getSourceRef() {
        return getAttributeValue(new QName("sourceRef"));
    }

    /**
     * @return the source
     */
    public XBRLDataSource getSource() {
        try {
            // A configuration error while resolving is turned into null, so callers treat an
            // unresolvable sourceRef exactly like a rule with no source.
            return mapperBase.getSourceForKey(this.getSourceRef());
        } catch (MapConfigurationFileException e) {
            return null;
        }
    }

    /**
     * @param sourceRef
     *            the source to set
     */
    private void setSourceRef(String sourceRef) {
        if (sourceRef != null && !sourceRef.isEmpty()) {
            this.addAttribute("sourceRef", sourceRef);
        } else {
            this.delAttribute("sourceRef");
        }
    }

    /**
     * @param value
     *            the source to set
     * @throws MapConfigurationFileException 
     */
    public void setSource(XBRLDataSource value) throws MapConfigurationFileException {
        // Looks up the key by identity (==), not equals, among sources already registered, so an
        // equal but distinct source object gets a key of its own.
        String newSourceKey = null;
        Iterator<String> keys = mapperBase.getSourceKeys().iterator();
        // Stops at the first matching key. With a null value only a key whose source is itself
        // null can match.
        while (newSourceKey == null && keys.hasNext()) {
            String key = keys.next();
            XBRLDataSource ds = mapperBase.getSourceForKey(key);
            if (ds == value) {
                newSourceKey = key;
            }
        }
        // An unregistered non-null source is added to mapperBase, which returns the key stored
        // below; a null value with no match removes sourceRef.
        if (newSourceKey == null && value != null) {
            newSourceKey = mapperBase.addSource(value);
        }
        this.setSourceRef(newSourceKey);
    }

    /**
     * Gets the value of the multi property.
     * 
     * @return May be {@link #ALL}, {@link #SINGLE}, {@link #PREV} or a positive value.
     */
    public int getMulti() {
        // Maps the stored text to a count or a marker: absent, "All" or "" give ALL (-1), "Single"
        // gives SINGLE (-2), "Prev" gives PREV (-3), and "3" gives 3.
        String value = this.getAttributeValue(new QName("multi"));
        int r;
        if (value == null || "All".equals(value) || "".equals(value)) {
            r = ALL;
        } else if ("Single".equals(value)) {
            r = SINGLE;
        } else if ("Prev".equals(value)) {
            r = PREV;
        } else {
            // Any other text goes to Integer.parseInt, so a non-numeric value throws
            // NumberFormatException. A stored "-3", as setMulti writes for PREV, parses back to
            // PREV.
            r = Integer.parseInt(value);
        }
        return r;
    }
    
    /**
     * Defaults to one value; only a non-empty mapIdentifier with a resolvable source asks the
     * source how many values it holds for this rule.
     */
    public int getNumberOfValues() {
    	int num = 1;
    	String mapIdentifier = this.getMapIdentifier();
		if (mapIdentifier != null && this.getSource() != null && !"".equals(mapIdentifier)) {
			// getSource is resolved again here through mapperBase, with the same key as the check
			// above.
			num = this.getSource().getNumberOfValues(mapIdentifier, this);
		}
    	
    	return num;
    }

    /**
     * Sets the value of the multi property.
     * 
     * @param value
     */
    public void setMulti(int value) {
        // SINGLE is written as "Single"; every other value, PREV included, is written as its
        // decimal text, so PREV becomes "-3", which getMulti reads back as -3.
        if (value != ALL) {
            this.addAttribute("multi", value == SINGLE ? "Single" : String.valueOf(value));
        } else {
            this.delAttribute("multi");
        }
    }

    /**
     * Gets the value of the concept property.
     * 
     * @return possible object is {@link QName }
     */
    public QName getConcept() {
        // Read as a QName attribute through the XMLFragment helper, not as a plain string.
        return getAttributeQNameValue(new QName("concept"));
    }

    /**
     * Sets the value of the concept property.
     * 
     * @param value
     *            allowed object is {@link XMLElementDefinition }
     */
    public void setConcept(XMLElementDefinition value) {
        if (value != null) {
            // Only the element definition's QName is stored; the definition is looked up again by
            // getConceptElement.
            this.setConcept(value.getQName());
        } else {
            // The cast picks the QName overload; an uncast null would be ambiguous between the two
            // setConcept methods.
            this.setConcept((QName) null);
        }
    }
    
    public XMLElementDefinition getConceptElement() {
    	// Resolves the stored QName against the container's concepts on every call.
    	return getContainer().getConcept(this.getConcept());
    }

    /**
     * Sets the value of the concept property.
     * 
     * @param value
     *            allowed object is {@link QName }
     */
    public void setConcept(QName value) {
        if (value != null) {
            this.addAttribute("concept", value);
        } else {
            this.delAttribute("concept");
        }
    }
    
    /**
     * @return Type
     */
    public Type getType() {
        // The type is derived from the element name.
        String name = getNodeName().getLocalPart();
        // Any local name other than item, tuple or group yields null.
        return "item".equals(name) ? Type.ITEM : ("tuple".equals(name) ? Type.TUPLE : ("group".equals(name) ? Type.GROUP : null));
    }
    
    public XdmValue getSubFacts() {
        // The relative expression steps along the child axis, selecting child elements declared as
        // map:fact or in its substitution group; schema-element needs the imported mapper schema
        // namespace to resolve that declaration.
        return getXPath().declareNamespace(new NamespaceBinding("map", MapNamespaceResolver.mapperNs4)).importSchemaNamespace(MapNamespaceResolver.mapperNs4).evaluateList(
                "schema-element(map:fact)");
    }

    /**
     * Fill src with values according this fact type.
     * 
     * @param src
     * @param hSection 
     * @param validationReport
     * 
     * @return new facts generated
     * @throws MapException
     */
	public Collection<XBRLFact> getFacts(XBRLFactsList src, int hSection, XBRLValidationReport validationReport) throws MapException {
        // Returns null when the section rule fails, and otherwise a list holding zero or one new
        // fact, with footnotes already linked.
        String mapIdentifier = getMapIdentifier();
        
        XBRLDataSource maps = getSource();

        // Without a resolvable source, the start and end notifications, the section rule, the
        // section files and the footnotes are all skipped.
        if (maps != null) {
            // startOfFact is paired with endOfFact before each normal return below.
            maps.startOfFact(mapIdentifier, this.getConcept());
            MapperSection section = getSection();
            // The data source judges the section's rule; a false rule returns null rather than an
            // empty list, so callers must handle both.
            if (section != null && section.hasRule() && !maps.verifyRule(section)) {
                // The rule is false. Does not generate the fact.
                return null;
            }
            
            if (section != null && section.hasRule()) {
            	// src is either the instance itself or a facts list inside one, such as a tuple's
            	// children. The section's files are added to the instance it belongs to.
            	XBRLInstance instance = src instanceof XBRLInstance ? (XBRLInstance)src : src.getInstance(); 
            	if (instance != null) {
            		section.addFilesTo(instance);
            	}
            }
        }
        
        List<XBRLFact> newFacts = new LinkedList<XBRLFact>();

        // A switch on a null type throws NullPointerException, so the node name must be item,
        // tuple or group; GROUP reaches the default branch and produces no fact here.
        switch (this.getType()) {
        case ITEM:
            XBRLFact newFact = doItem(src, hSection, validationReport);
            if (newFact != null) {
                newFacts.add(newFact);
            }
            break;
        case TUPLE:
            newFact = doTuple(src, hSection);
            if (newFact != null) {
                newFacts.add(newFact);
            }
            break;
        default:
            break;
        }

        // Set footnotes.
        DTSContainer dts = src.getContainer();
        // An absent property gives Boolean.parseBoolean(null), which is false, so footnotes are
        // added unless the property is set to true.
        boolean bDoNotAddFootnotes = Boolean.parseBoolean(dts.getProperties().getProperty(
                "http://www.reportingstandard.com/properties/mapper-ignore-footnotes"));
        // endOfFact is still sent when the property suppresses footnotes but a source exists.
        if (maps == null || bDoNotAddFootnotes) {
            if (maps != null) {
                maps.endOfFact(mapIdentifier, this.getConcept());
            }
            return newFacts;
        }
        for (final XBRLFact fact : newFacts) {
            // The footnote may be a String or an XMLFragment; a null result or one whose text is
            // empty adds nothing for this fact.
            Object footnote = maps.getFootnote(mapIdentifier, hSection, fact);
            if (footnote != null && !footnote.toString().isEmpty()) {
                // The id must not already exist in the instance; a listener reports that condition so that a
                // generated id is used instead.
                DocumentImpl rootNode = null;
                final XBRLFactsList fl;
                // The check applies only to facts whose parent is a document node and that have a
                // facts list; the listener is attached to that fact's physical root.
                if (fact.getParent() instanceof DocumentImpl && (fl = fact.getParentXBRLFactsList()) != null) {
                    rootNode = fact.getPhysicalRoot();
                    // Fires on id changes under rootNode and throws when the new id is already
                    // used by an element of the instance, reporting the fact and both ids.
                    dts.addChangeIdListener(rootNode, new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            Object newValue = evt.getNewValue();
                            if (newValue != null && null != fl.getInstance().getElementById(newValue.toString())) {
                                throw new RuntimeException(new XBRLInconsistentDTSException(4,
                                        new Object[] {
                                    fact, evt.getOldValue(), newValue
                                }));
                            }
                        }
                    });
                }

                try {
                    // The fact takes the map identifier as its id so the footnote arc can point at
                    // it; on XBRLInconsistentDTSException an existing or generated id is used
                    // instead.
                    fact.setId(mapIdentifier);
                } catch (XBRLInconsistentDTSException e) {
                    fact.getOrGenerateId();
                }

                // The listener is detached straight away so later id changes on the same root are
                // not checked against this fact.
                if (rootNode != null) {
                    dts.removeChangeIdListener(rootNode);
                }

                // Takes the first extended link in the footnote base with the standard link role;
                // the loop condition stops after one element.
                DTSBase base = dts.getBase(FootnoteLinkbase.lbType, dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"));
                FootnoteLinkbase fBase = null;
                for (Iterator<?> it = base.getExtendedLinks(); fBase == null && it.hasNext();) {
                    FootnoteLinkbase linkbase = (FootnoteLinkbase) it.next();
                    fBase = linkbase;
                }
                if (fBase == null) {
                    // When no footnote link exists yet, a new one is created for the instance with
                    // the standard link role.
                    fBase = new FootnoteLinkbase(src.getInstance(), dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"));
                }

                XBRLResource resource = new XBRLResource(fBase, FootnoteLinkbase.lbResource, false);
                resource.setRoleType(dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/footnote"));
                // The footnote role is set and the language is asked of the source for this
                // identifier, section, fact and footnote.
                resource.setLang(maps.getFootnoteLang(mapIdentifier, hSection, fact, footnote));

                // Text becomes the resource value and an XML fragment becomes its child; any other
                // object type leaves the resource without content.
                if (footnote instanceof String) {
                    resource.setValue(new StringValue((String) footnote));
                } else if (footnote instanceof XMLFragment) {
                    resource.addChild((XMLFragment) footnote);
                }

                // An existing resource in this link that the container judges similar is reused,
                // so identical footnotes are shared by several facts; only a new resource is
                // attached to the link.
                XBRLResource r2 = fBase.getContainer().getSimilarResource(resource, fBase);
                if (r2 != null) {
                    resource = r2;
                } else {
                    resource.setRawParentXBRL(fBase);
                }
                try {
                    // Creates the fact-footnote arc from the fact to the resource; a validation
                    // failure is rethrown as MapException and leaves endOfFact unsent.
                    XBRLRelationship.make(fBase, FootnoteLinkbase.standard_arc, fact, resource, dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/fact-footnote"), null,
                            true);
                } catch (XBRLValidationException e) {
                    throw new MapException("Creation of the Fact-Footnote relationships generated an exception " + e.getMessage(), e);
                }
            }
        }

        if (maps != null) {
            maps.endOfFact(mapIdentifier, this.getConcept());
        }

        return newFacts;
    }

    /**
     * Gets the simple content type of the concept linked to that fact.
     * 
     * @return SimpleType
     * @throws MapException
     */
    private SimpleType getConceptType() throws MapException {
        // Yields the simple type a value must match: a complex type with simple content gives its
        // content type, and a simple type gives itself.
        SchemaType schemaType = this.getConceptElement().getType().getXSDType();
        if (schemaType.isComplexType() && schemaType instanceof ComplexType) {
            ComplexType complexType = (ComplexType) schemaType;
            if (complexType.isSimpleContent()) {
                return complexType.getSimpleContentType();
            }
        } else if (schemaType.isSimpleType() && schemaType instanceof SimpleType) {
            return (SimpleType) schemaType;
        }
        // Reached by complex types with complex content (for example, a tuple's concept) and by
        // types matching neither branch.
        throw new MapException("Schema type is not AtomicType " + schemaType.getDisplayName());
    }

    /**
     * Execute the Fact of type item and create a new fact.
     * 
     * @param src
     * @param previousSection 
     * @param validationReport
     * 
     * @return new fact generated.
     * @throws MapException
     */
    private XBRLFact doItem(XBRLFactsList src, int previousSection, XBRLValidationReport validationReport) throws MapException {
    	// Builds one item fact, or returns null when the value is absent or when an invalid value
    	// is recorded in the report.
    	String mapIdentifier = this.getMapIdentifier();
        XBRLDataSource maps = this.getSource();

        XBRLFactItem fact = null;

        // key of context
        MapperContext context = this.getContext();
        // Every item needs a context. Numeric items also need a unit, checked further down.
        if (context == null) {
            throw new MapException("MapIdentifier: " + mapIdentifier + " Fact is item and context is missing!");
        }

        // The source turns the mapper context into an XBRL context for this section, and the id is
        // then forced back to the mapper context's id; an id clash is ignored.
        XBRLContext contextFixed = context.getXBRLContext(maps, previousSection);
        try {
            contextFixed.setId(context.getId());
        } catch (XBRLInconsistentDTSException e1) {
            // ignored
        }
        // build a context from mapFact
        XBRLContext contextClone;
        try {
            // The source may return a different context for this identifier and section, for
            // instance with adjusted dates; its runtime errors become MapException.
            contextClone = maps.getContext(mapIdentifier, previousSection, contextFixed);
        } catch (XBRLRuntimeException e) {
            throw new MapException(e);
        }

        XBRLPeriod period = contextClone.getPeriod();
        // A duration that is not forever and whose end date is one day before its start date is
        // rejected; instants and forever periods skip the check.
        if (period.isDuration() && !period.isForever() && period.getGregorianCalendarDate(XBRLPeriod.DATE_END).before(period.getGregorianCalendarDate(XBRLPeriod.DATE_START))) {
            String id = contextClone.getId();
            // When the context returned by the source has no id, the message names the mapper
            // context instead.
            if (id == null) {
                id = context.getId();
            }
            throw new MapException("Context " + id + " contains end date before start date.");
        }
    	
        // Worked out before the value is fetched, so a concept without simple content fails with
        // MapException before the source is asked.
        SimpleType conceptType = this.getConceptType();
        AtomicValue val = null;

		XMLElementDefinition conceptElement = this.getConceptElement();
		
		// Nil is considered only for nillable concepts. When the source reports nil, val stays
		// null and a nil fact is built below.
		boolean bDontGetValue = conceptElement.getNillable() && maps.isNil(mapIdentifier, previousSection, conceptElement);
        		
        if (!bDontGetValue) {
        	val = maps.getValue(mapIdentifier, previousSection, contextClone, conceptType);
        	
        	// If the value is null then the fact doesn't exists (even as nil)
	        if (val == null) {
	            // From here on, val is null only on the nil path above.
	            return null; 
	        }
	        String valStr = val.getStringValue();
	        // The string "FactValueMustBeNil" is a marker from the source meaning nil, so it is
	        // not validated against the concept type.
	        if (! (val instanceof StringValue && "FactValueMustBeNil".equals(valStr))) {
	        	// Verify the values
	            
	            XMLFragment fragment = null;
	            // Picks the node whose namespace context the value is validated in; when src is
	            // none of these kinds, validation is skipped.
	            if (src instanceof XBRLFactsListImpl) {
	                fragment = ((XBRLFactsListImpl) src).getParentXBRL();
	            } else if (src instanceof XBRLInstance) {
	                fragment = ((XBRLInstance) src).getDocumentRootNode();
	            } else if (src instanceof XMLFragment) {
	                fragment = (XMLFragment) src;
	            }
	            if (fragment != null) {
	                // QName-typed values arrive in Clark notation, {namespace}local. A value
	                // without a namespace takes the concept's namespace, and a missing binding is
	                // added to the fragment so the value can be resolved.
	                if (valStr.length() > 0 && val.getPrimitiveType().isNamespaceSensitive()) {
	                    QName qname = XMLTools.qnameFromJClark(valStr);
	                    String namespace = qname.getNamespaceURI();
	                    if (namespace.length() == 0) {
	                        namespace = conceptElement.getQName().getNamespaceURI();
	                    }
	                    if (!fragment.isInScopeNamespace(namespace)) {
	                        fragment.addNamespace(new NamespaceBinding(qname.getPrefix(), namespace));
	                    }
	                }
	
	                // Validates the lexical text against the concept's simple type with the
	                // fragment's namespaces in scope; a non-null ValidationFailure means invalid.
	                ValidationFailure vf = conceptType.validateContent(valStr, fragment.getXPathNamespaceContext(), conceptElement.getConfiguration().getConversionRules());
	                if (vf != null) {
	                    // With a report, the failure is recorded and no fact is produced; without
	                    // one, MapException is thrown, adding the source's history when it offers
	                    // one.
	                    if (validationReport != null) {
	                    	String initialOrigin;
	                    	if (maps instanceof HasSomethingToSay) {
	                    		initialOrigin = ((HasSomethingToSay)maps).getTooltip();
	                    	} else {
	                    		initialOrigin = "";
	                    	}
	                    	
	                    	String source;
	                    	if (maps instanceof HasDataFile) {
	                    		String dataFileName = ((HasDataFile)maps).getDataFile();
	                    		if (dataFileName == null) {
	                    			source = "";
	                    		} else {
		                    		// Only the last path element is reported; a root-only path has
		                    		// no file name and gives "".
		                    		Path dataFile = Paths.get(dataFileName);
		                    		Path fileName = dataFile.getFileName();
		                    		if (fileName != null) {
		                    			source = fileName.toString();
		                    		} else {
		                    			source = "";
		                    		}
	                    		}
	                    	} else {
	                    		source = "";
	                    	}
	                    	
	                    	validationReport.addInconsistency(new XBRLMapExceptionFact(initialOrigin, source, conceptElement, vf.getMessage()));
	                    	return null;
	                    } else {
		                    StringBuffer sb = new StringBuffer();
		                    sb.append("Invalid data for concept: ");
		                    sb.append(XMLTools.qnameToString2(conceptElement.getQName()));
		                    sb.append(" The error is: ");
		                    sb.append(vf.getMessage());
		                    
		                    if (maps instanceof HasSomethingToSay) {
		                    	sb.append(" Additional information: ");
		                    	sb.append(((HasSomethingToSay)maps).getHistoricalMessage());
		                    }
	                        
		                    throw new MapException(sb.toString());
	                    }
	                }
	            }
	        }
        }

        // Numeric items become XBRLFactNumeric; every other concept, including non-item
        // definitions, takes the non-numeric branch.
        if (conceptElement instanceof XBRLItem && ((XBRLItem) conceptElement).isNumeric()) {
        	// Create a new numeric fact
            XBRLUnit unit = getUnit();
            if (unit == null) {
                throw new MapException("MapIdentifier: " + mapIdentifier + " Fact is numeric and unit is missing!");
            }

            // The unit is cloned and given the original id so the source can change the clone
            // without touching the mapper's unit; an id clash is ignored.
            XBRLUnit unitClone = unit.clone();
            try {
                unitClone.setId(unit.getId());
            } catch (XBRLInconsistentDTSException e) {
                // ignored
            }

            // The unit placed on the fact is whatever the source returns for this identifier,
            // section and context.
            XBRLUnit resultUnit = maps.getUnit(mapIdentifier, previousSection, contextClone, unitClone);
            
            if (val != null) {
	            XBRLNumber.ExactitudeMode exactitude = maps.getFormat(mapIdentifier, previousSection, contextClone, resultUnit);
	            String exactitudeValue = maps.getFormatValue(mapIdentifier, previousSection, contextClone, resultUnit);
	            // Starts as INF, which is also the result whenever the format value is "INF".
	            int exact = XBRLNumber.INF;
	            // In precision mode the precision is normally inferred from the format value and
	            // the value text. Under isBUG368Mode or isVersion20122501 the format value is used
	            // as written, and a non-integer other than "INF" throws an uncaught
	            // NumberFormatException.
	            if (exactitude == XBRLNumber.ExactitudeMode.PRECISION) {
	                if (!src.getContainer().isBUG368Mode() && !src.getContainer().isVersion20122501()) {
	                    try {
	                        exact = XBRLFactNumeric.inferredPrecision(exactitudeValue, val.getStringValue().trim());
	                    } catch (NumberFormatException e) {
	                        String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
	                                XMLTools.qnameToString(conceptElement.getType().getName()), exactitudeValue, conceptElement.getFriendlyName(), mapIdentifier,
	                                XBRLValidationException.documentException(e));
	                        throw new MapException(message);
	                    }
	                } else {
	                    if ("INF".equals(exactitudeValue)) {
	                        exact = XBRLNumber.INF;
	                    } else {
	                        exact = Integer.valueOf(exactitudeValue);
	                    }
	                }
	            } else {
	                // Any mode other than PRECISION is decimals. Under BUG368 mode the stated
	                // decimals are combined with the value text by inferredDecimals; otherwise the
	                // text is used directly, so "2" gives 2.
	                if (src.getContainer().isBUG368Mode()) {
	                    if ("INF".equals(exactitudeValue)) {
	                        exact = XBRLNumber.INF;
	                    } else {
	                        int decimals = Integer.valueOf(exactitudeValue);
	                        exact = XBRLFactNumeric.inferredDecimals(decimals, val.getStringValue().trim());
	                    }
	                } else {
	                    if ("INF".equals(exactitudeValue)) {
	                        exact = XBRLNumber.INF;
	                    } else {
	                        try {
	                            exact = Integer.valueOf(exactitudeValue);
	                        } catch (NumberFormatException e) {
	                            String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
	                                    XMLTools.qnameToString(conceptElement.getType().getName()), exactitudeValue, conceptElement.getFriendlyName(), mapIdentifier,
	                                    XBRLValidationException.documentException(e));
	                            throw new MapException(message);
	                        }
	                    }
	                }
	            }
	            BigDecimal factValue = null;
	            // Text values are either the nil marker, which yields a nil fact with INF
	            // exactitude, or are parsed with the concept's type; other atomic types that are
	            // not numeric leave factValue null.
	            if (val instanceof StringValue) {
	            	if ("FactValueMustBeNil".equals(val.getStringValue())) {
	            		fact = new XBRLFactNumeric(src, contextClone, (XBRLItem) conceptElement, resultUnit, null, XBRLNumber.INF, null, null, true);
	            		fact.setNil(true);
	            	} else {
		                // The value arrives as a string; parse it as a number
		                try {
		                    NumericValue nvalue = XBRLFactNumeric.getNumericValue(conceptElement.getType(), val.getStringValue().trim());
		                    // A null parse result raises the conversion error with "val is null"
		                    // as the detail.
		                    if (nvalue == null) {
		                        String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
		                                XMLTools.qnameToString(conceptElement.getType().getName()), val.getStringValue().trim(), conceptElement.getFriendlyName(), mapIdentifier, "val is null");
		                        throw new MapException(message);
		                    }
		                    factValue = nvalue.getDecimalValue();
		                } catch (XPathException e) {
		                    String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
		                            XMLTools.qnameToString(conceptElement.getType().getName()), val.getStringValue().trim(), conceptElement.getFriendlyName(), mapIdentifier,
		                            XBRLValidationException.documentException(e));
		                    throw new MapException(message);
		                }
	            	}
	            } else if (val instanceof NumericValue) {
	                try {
	                    // Numeric values are converted to BigDecimal without re-parsing the text.
	                    factValue = ((NumericValue) val).getDecimalValue();
	                } catch (XPathException e) {
	                    String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
	                            XMLTools.qnameToString(conceptElement.getType().getName()), val.getStringValue().trim(), conceptElement.getFriendlyName(), mapIdentifier, XBRLValidationException.documentException(e));
	                    throw new MapException(message);
	                }
	            }
	            
	            try {
	            	// fact is already set only when the nil marker built a nil fact above.
	            	if (fact == null) {
	            		fact = new XBRLFactNumeric(src, contextClone, (XBRLItem) conceptElement, resultUnit, factValue, exact, exactitude, null, true);
	            	}
	            
	            } catch (XBRLRuntimeException e) {
	                String message = String.format(Messages.getString("Fact.ConversionError"), maps.getSourceReference(mapIdentifier, previousSection, contextClone, conceptType),
	                        XMLTools.qnameToString(conceptElement.getType().getName()), val.getStringValue().trim(), conceptElement.getFriendlyName(), mapIdentifier, XBRLValidationException.documentException(e));
	                throw new MapException(message);
	            }
            } else {
            	// nil value
                fact = new XBRLFactNumeric(src, contextClone, (XBRLItem) conceptElement, resultUnit, null, XBRLNumber.INF, null, null, true);
                fact.setNil(true);
                fact.setBlank(false);
            }
        } else {
        	// create a new non numeric fact
            try {
                // If the constructor throws, fact stays null and nothing is returned; if setValue
                // throws, the fact already created is still returned after the error is recorded.
                fact = new XBRLFactNonNumeric(src, contextClone, (XBRLItem) conceptElement, true);
                
                if (val != null) {
                    fact.setValue(val);
                } else {
                	// A null val here comes only from the nil path, so the fact becomes nil and is
                	// marked not blank.
                	fact.setNil(true);
                	fact.setBlank(false);
                }
            } catch (RuntimeException e) {
                // Without a validation report the type error is rethrown unchanged.
                if (validationReport == null) {
                    throw e;
                }
                String tooltip;
                if (maps instanceof HasSomethingToSay) {
                    tooltip = ((HasSomethingToSay)maps).getTooltip();
                } else {
                    tooltip = "";
                }
                
                String source;
                if (maps instanceof HasDataFile) {
                    String dataFileName = ((HasDataFile)maps).getDataFile();
                    if (dataFileName == null) {
                        source = "";
                    } else {
                        Path dataFile = Paths.get(dataFileName);
                        Path fileName = dataFile.getFileName();
                        if (fileName != null) {
                            source = fileName.toString();
                        } else {
                            source = "";
                        }
                    }
                } else {
                    source = "";
                }
                
                // The entry carries the source's tooltip, the data file name and the rejected
                // value with its item type.
                validationReport.addInconsistency(new XBRLMapExceptionFact(tooltip, source, conceptElement, "INCONSISTENT TYPES: Error at the time of adding the value " + 
                            val.getStringValue() + " to a fact of type" + val.getItemType()));
            }
        }
        
        // The source's history message and any API events are attached to the new fact so its
        // origin can be traced.
        if (maps instanceof HasSomethingToSay && fact != null) {
            fact.addEvent(((HasSomethingToSay)maps).getHistoricalMessage());
            
            Collection<ApiHistoricalEventImpl> apiMessages = ((HasSomethingToSay)maps).getApiMessages();
            if (apiMessages != null) {
            	for (ApiHistoricalEventImpl event : apiMessages) {
            		fact.addEvent(event);
            	}
            }
        }
        
        return fact;
    }

    /**
     * Execute the Fact of type tuple and create a new tuple.
     * 
     * @param src
     * @param previousSection
     * @return new tuple generated, or null if the concept is not a tuple.
     */
    private XBRLFact doTuple(XBRLFactsList src, int previousSection) {
        // Returns null when the concept is not a tuple definition, so getFacts adds nothing; the
        // tuple's children are not filled here.
        XBRLFact tuple = null;
        XMLElementDefinition exemplar = this.getConceptElement();
        if (exemplar instanceof XBRLTuple) {
            tuple = new XBRLFactTuple(src, (XBRLTuple) exemplar, true);
            
            String mapIdentifier = this.getMapIdentifier();
            XBRLDataSource source = this.getSource(); 
            
            
            // The tuple is marked nil only when a source exists and reports nil for this
            // identifier and section.
            if (source != null && source.isNil(mapIdentifier, previousSection, exemplar)) {
                tuple.setNil(true);
            }
            
            if (source instanceof HasSomethingToSay) {
            	
            	tuple.addEvent(((HasSomethingToSay)source).getHistoricalMessage());
            	
                Collection<ApiHistoricalEventImpl> apiMessages = ((HasSomethingToSay)source).getApiMessages();
                if (apiMessages != null) {
                	for (ApiHistoricalEventImpl event : apiMessages) {
                		tuple.addEvent(event);
                	}
                }
            }

        }
        return tuple;
    }

    @Override
    public int hashCode() {
        // After the first call the cached value is returned even if attributes change later;
        // setContext guards the context against such changes.
        if (cachedHash != null) {
            return cachedHash;
        }

        final int prime = 31;
        int result = 1;
        QName concept = this.getConcept();
        String contextRef = this.getContextRef();
        String mapIdentifier = this.getMapIdentifier();
        int multi = this.getMulti();
        String sectionRef = this.getSectionRef();
        String sourceRef = this.getSourceRef();
        String unitRef = this.getUnitRef();

        // Hashes the raw attribute strings, not the objects they resolve to, plus the child index
        // when it exists.
        result = prime * result + ((concept == null) ? 0 : concept.hashCode());
        result = prime * result + ((contextRef == null) ? 0 : contextRef.hashCode());
        result = prime * result + ((mapIdentifier == null) ? 0 : mapIdentifier.hashCode());
        result = prime * result + multi;
        result = prime * result + ((sectionRef == null) ? 0 : sectionRef.hashCode());
        result = prime * result + ((sourceRef == null) ? 0 : sourceRef.hashCode());
        result = prime * result + ((unitRef == null) ? 0 : unitRef.hashCode());
        result = prime * result + ((factsContent == null) ? 0 : factsContent.hashCode());
        
        cachedHash = result;
        // Sets the inherited bChangeHashEnabled flag at the moment the hash is cached.
        this.bChangeHashEnabled = true;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MapperFact)) {
            return false;
        }
        MapperFact other = (MapperFact) obj;
        QName concept = this.getConcept();
        QName concept2 = other.getConcept();
        if (concept == null) {
            if (concept2 != null) {
                return false;
            }
        } else if (!concept.equals(concept2)) {
            return false;
        }
        // Contexts are compared as resolved MapperContext objects through each rule's mapperBase,
        // while the other references are compared as stored strings.
        MapperContext context = this.getContext();
        MapperContext context2 = other.getContext();
        if (context == null) {
            if (context2 != null) {
                return false;
            }
        } else if (!context.equals(context2)) {
            return false;
        }
        String mapIdentifier = this.getMapIdentifier();
        String mapIdentifier2 = other.getMapIdentifier();
        if (mapIdentifier == null) {
            if (mapIdentifier2 != null) {
                return false;
            }
        } else if (!mapIdentifier.equals(mapIdentifier2)) {
            return false;
        }
        if (this.getMulti() != other.getMulti()) {
            return false;
        }
        String sectionRef = this.getSectionRef();
        String sectionRef2 = other.getSectionRef();
        if (sectionRef == null) {
            if (sectionRef2 != null) {
                return false;
            }
        } else if (!sectionRef.equals(sectionRef2)) {
            return false;
        }
        String sourceRef = this.getSourceRef();
        String sourceRef2 = other.getSourceRef();
        if (sourceRef == null) {
            if (sourceRef2 != null) {
                return false;
            }
        } else if (!sourceRef.equals(sourceRef2)) {
            return false;
        }
        String unitRef = this.getUnitRef();
        String unitRef2 = other.getUnitRef();
        if (unitRef == null) {
            if (unitRef2 != null) {
                return false;
            }
        } else if (!unitRef.equals(unitRef2)) {
            return false;
        }

        // The other rule's field is read directly, so an index that was never built counts as null
        // on either side.
        if (factsContent == null) {
            if (other.factsContent != null) {
                return false;
            }
        } else if (!factsContent.equals(other.factsContent)) {
            return false;
        }
        
        return true;
    }

    /**
     * @return ListMapperFacts
     */
    public ListMapperFacts getVFacts() {
        // Created on first access; never null afterwards.
        if (vFacts == null) {
            vFacts = new ListMapperFacts();
        }
        return vFacts;
    }

    @Override
    public Iterator<MapperFact> getChildrenFacts() {
        Iterator<MapperFact> ret;
        // Items always report no children, even if facts were added to vFacts.
        if (this.getType() == Type.ITEM) {
            ret = EmptyIterator.newInstance();
        } else {
            ret = getVFacts().iterator();
        }
        return ret;
    }

    @Override
    public int getChildrenFactsCount() {
        int count;
        if (this.getType() == Type.ITEM) {
            count = 0;
        } else {
            count = getVFacts().size();
        }
        return count;
    }

    @Override
    public HasMapperFacts getMapperParent() {
        NodeImpl parent = this.getParent();
        // Returns null when the XML parent is absent or does not hold mapper rules.
        return (parent instanceof HasMapperFacts) ? (HasMapperFacts) parent : null;
    }
    
    public void setMapperParent(HasMapperFacts mapperParent) {
    	// A parent that is not an XMLFragment is ignored silently, leaving the current parent in
    	// place.
    	if (mapperParent instanceof XMLFragment) {
    		setRawParent((XMLFragment) mapperParent);
    	}
    }

    public void setMapperParent(MapperBase mapperBase) {
    	// Attaches to the mapper document's top-level rules container, creating it if needed.
    	setRawParent(mapperBase.getMapperDoc().getOrCreateMapperFacts());
    }

    /**
     * Built on first use with this node as owner.
     */
    private FastXMLFragmentContent<MapperFact> getFactsContent() {
    	if (factsContent == null) {
    		factsContent = new FastXMLFragmentContent<MapperFact>(this, null, false);
    	}
    	return factsContent;
    }
    
    /**
     * Adds a child fact if it is not already present.
     * 
     * @param fact
     *            the fact to be added
     * @throws MapConfigurationFileException 
     */
    @Override
    public void addFact(MapperFact fact) throws MapConfigurationFileException {
        // Duplicates are found with indexOf, which relies on equals, so a distinct but equal rule
        // is not added. Registration runs before the rule becomes an XML child.
        if (getVFacts().indexOf(fact) < 0) {
            getVFacts().add(fact);
            registerFact(fact);
            addChild(fact);
            if (!getFactsContent().childExists(fact)) {
            	// getFactsContent in the condition guarantees the field is built before it is used
            	// directly here.
            	factsContent.addIndex(fact);
            }
        }
    }
    
    /**
     * Adds a child fact if it is not already present.
     * 
     * @param fact
     *            the fact to be added
     * @param cacheClone 
     * @throws MapConfigurationFileException 
     */
    @Override
    public void addFact(MapperFact fact, Map<MapperContext, MapperContext> cacheClone) throws MapConfigurationFileException {
        // Same steps as addFact, but the context clone cache is passed to registration.
        if (getVFacts().indexOf(fact) < 0) {
            getVFacts().add(fact);
            registerFact(fact, cacheClone);
            addChild(fact);
            if (!getFactsContent().childExists(fact)) {
            	factsContent.addIndex(fact);
            }
        }
    }
    
    @Override
    public void addChildToIndex(MapperFact fact) {
        // Indexes the rule without touching vFacts or the XML children.
        if (!getFactsContent().childExists(fact)) {
        	factsContent.addIndex(fact);
        }
    }

    /**
     * No duplicate or existing-index check is made; every rule is listed, registered and indexed,
     * and then all are attached as XML children in one call.
     */
    public void addFactArray(MapperFact[] facts) throws MapConfigurationFileException {
        for (int i = 0; i < facts.length; i++) {
            MapperFact arc = facts[i];
            getVFacts().add(arc);
            registerFact(arc);
            getFactsContent().addIndex(arc);
        }
        addChildArray(facts);
    }
    
    @Override
    public void addFactAt(MapperFact arc, int pos) throws MapConfigurationFileException {
        // The same position is used for vFacts and for the XML children; duplicates are skipped as
        // in addFact.
        if (getVFacts().indexOf(arc) < 0) {
            getVFacts().add(pos, arc);
            registerFact(arc);
            addChildAt(arc, pos);
            if (!getFactsContent().childExists(arc)) {
            	factsContent.addIndex(arc);
            }
        }
    }

    @Override
    public void delFact(MapperFact arc) {
        // The list removal uses equals. The rule is unregistered and unindexed before being
        // detached from the XML tree.
        getVFacts().remove(arc);
        unregisterFact(arc);
        if (getFactsContent().childExists(arc)) {
        	factsContent.removeIndex(arc);
        }
        this.removeChild(arc); 
    }

    @Override
    public void registerFact(MapperFact arc) throws MapConfigurationFileException {
        // Passes registration up to the XML parent when it holds mapper rules; with no such parent
        // nothing is registered and no error is raised.
        NodeImpl parent = this.getParent();
        if (parent instanceof HasMapperFacts) {
            ((HasMapperFacts) parent).registerFact(arc);
        }
    }
    
    @Override
    public void registerFact(MapperFact arc, Map<MapperContext, MapperContext> cacheClone) throws MapConfigurationFileException {
        // Same upward forwarding, keeping the context clone cache for the ancestor.
        NodeImpl parent = this.getParent();
        if (parent instanceof HasMapperFacts) {
            ((HasMapperFacts) parent).registerFact(arc, cacheClone);
        }
    }

    @Override
    public void unregisterFact(MapperFact arc) {
        // Unregistration climbs the same parent chain that registration used.
        NodeImpl parent = this.getParent();
        if (parent instanceof HasMapperFacts) {
            ((HasMapperFacts) parent).unregisterFact(arc);
        }
    }

    /**
     * Fact Type.
     */
    public static enum Type {
        /**
         * Item
         */
        ITEM,
        /**
         * Tuple
         */
        TUPLE,
        /**
         * Group
         */
        GROUP

    }

}
