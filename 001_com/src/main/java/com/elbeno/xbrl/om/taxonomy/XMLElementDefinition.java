package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.dts.RoleChecker;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLValueKey;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateSchemaException;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.ElementDecl;
import com.saxonica.ee.schema.UnresolvedReferenceExceptionImpl;
import com.saxonica.ee.validate.ContentValidator;
import com.saxonica.ee.validate.SimpleContentValidator;
import com.saxonica.ee.validate.ValidationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.QNameValue;

/**
 * Entry is used to represent elements within XBRL document.
 * The XMLElementDefinition can, however, be more general and used to represent any element
 * found within XML schema.
 * 
 */
public class XMLElementDefinition extends
		XMLFragment implements XBRLValueKey {

	private static final long serialVersionUID = 269343483997084413L;
	
	/**
	 * Node-name of the XMLElementDefinition, as per Schema, <code>new QName("http://www.w3.org/2001/XMLSchema", "element", "xs")</code>
	 */
	public static final QName			elementDocNode					= new QName("http://www.w3.org/2001/XMLSchema", "element", "xs");

	/**
	 * This is attribute: qualified name of the item.
	 * <p> <code>new QName("name");</code>
	 */
	public static final QName			name							= new QName("name");
	private QName 						qName							= null;

	/**
	 * This is attribute reference to the type of definition this concept uses.
	 * <p><code>new QName("type")</code> 
	 */
	public static final QName 			type							= new QName("type");
	private XBRLXSDTypeDefinition		xbrlType						= null;

	/**
	 * This is attribute to identify substitution group that this element is the part of.
	 * <p><code> new QName									("substitutionGroup");</code>
	 */
	public static final QName 			substitutionGroup				= new QName("substitutionGroup");
		
	/**
	 * This is attribute to identify if it is possible for element to be nillable.
	 * <p><code> new QName									("nillable");</code>
	 */
	public static final QName 			nillable						= new QName("nillable");
	
	/**
	 * This is attribute that identifies if this concept is abstract and cannot be subject to XBRLNodeSet instantiation
	 * <p><code> new QName									("abstract");</code>
	 */
	public static final QName			abstract_						= new QName("abstract");
	
	/**
	 * Value to represent  case when there is none defined
	 */
	public static final int UNDEFINED = -1;
	
	/**
	 * Block/Finals parameter: empty. Meaning no blocks are in place
	 */
	public static final int EMPTY = 0;
	
	/**
	 * Block/Finals parameter: all. Meaning - all finals / blocks are set.
	 */
	public static final int ALL = 1;
	
	/**
	 * Block/Finals parameter: extension. Meaning derivation method is extension.
	 */
	public static final int EXTENSION = 2;
	
	/**
	 * Block/Finals parameter: restriction. Meaning derivation method is restriction
	 */
	public static final int RESTRICTION = 3;
	
	/**
	 * Block parameter: substitution. Meaning that elements that satisfy this element definition cannot
	 * be used in substitution
	 */
	public static final int SUBSTITUTION = 4;
	
	/**
	 * This is block attribute
	 * <p><code>new QName("block")</code>
	 */
	public static final QName			block							= new QName("block");
	
	/**
	 * This is fixed attribute
	 * <p><code>new QName("fixed")</code>
	 */
	public static final QName			fixed							= new QName("fixed");
	
	/**
	 * This is final attribute
	 * <p><code>new QName("final")</code>
	 */
	public static final QName			final_							= new QName("final");
	
	
	private ElementDecl elementDecl											= null;
	
	/**
	 * This lock guards vQNames and htIsInSubstitutionGroup. Both are built lazily and cleared
	 * together in clear().
	 */
	private Object LCK_vQNames												= new Object();
	private List<XMLElementDefinition> 		vQNames							= null;
	private HashMap<XMLElementDefinition, Boolean> htIsInSubstitutionGroup	= null;
	
	/**
	 * Null concept has no namespace, no name and no type
	 */
	public static final XMLElementDefinition nullConcept = new XMLElementDefinition();
	
	/**
	 * Used only for nullConcept, which has no container, name or type. getQName gives it an empty
	 * QName.
	 */
	private XMLElementDefinition() {
		super( (DTSContainer)null );
	}

	/**
	 * Initialize new concept with element fragment coming from existing definition
	 * @param frag
	 */
	public XMLElementDefinition(XMLFragment frag) {
		super(frag);
		// After the superclass copies the fragment, replace(frag) takes over the fragment's
		// content for this definition.
		replace(frag);
	}
	/**
	 * Initialize new concept with element fragment coming from existing definition
	 * @param taxonomy the taxonomy this element definition would belong to
	 * @param frag XMLFragment to construct definition from.
	 */
	public XMLElementDefinition(XBRLTaxonomy taxonomy, XMLFragment frag) {
		this(frag);
		setRawParentXBRL(taxonomy.getDocumentRootNode());
	}
	
	/**
	 * Initialize new element definition with specified parameters
	 * @param taxonomy Taxonomy Element Definition will be added to
	 * @param newName Name of the element within target namespace
	 * @param type XSD type of the element
	 * @param substGroup substitution group, null if n/a
	 * @param abstract_ if element is abstract or null otherwise
	 * @param nillable if element is nillable or null otherwise
	 * @param blocks if the <code>block</code> attribute value, {@link #UNDEFINED} if undefined
	 * @param finals if the <code>final</code> attribute value, {@link #UNDEFINED} if undefined
	 * @param fixed fixed value for element if exists
	 */
	public XMLElementDefinition(final XBRLTaxonomy taxonomy, final String newName, final XBRLXSDTypeDefinition type, final QName substGroup, final Boolean abstract_, final Boolean nillable, final int blocks, final int finals, final String fixed) {
		super(taxonomy.getContainer());
		
		if(abstract_!=null) {
			addAttribute(XMLElementDefinition.abstract_, abstract_.toString());
		}
		
		if(blocks!=UNDEFINED) {
			addAttribute(block, getBlock(blocks));
		}
		
		if(finals!=UNDEFINED) {
			addAttribute(final_, getFinal(finals));
		}
		
		if(fixed!=null) {
			addAttribute(XMLElementDefinition.fixed, fixed);
		}
		
		addAttribute(name, newName);
		
		if(nillable!=null) {
			addAttribute(XMLElementDefinition.nillable, nillable.toString());
		}
		
		if(substGroup != null) {
			// The substitution group is stored under the local attribute name with its QName
			// value.
			addAttribute(substitutionGroup.getLocalPart(), substGroup);
		}
		
		setType(type);

		setNodeName(XMLElementDefinition.elementDocNode);
		
		// The parent is attached last, once all attributes and the node name are in place.
		setRawParentXBRL(taxonomy.getDocumentRootNode());
	}
	
	/**
	 * Sets underlying {@link ElementDecl} of this {@link XMLElementDefinition}
	 * @param elementDecl {@link ElementDecl} for this element definition
	 */
	public void setElementDeclaration(final ElementDecl elementDecl) {
		this.elementDecl = elementDecl;
	}
	
	/**
	 * Sets {@link XBRLXSDTypeDefinition} for this {@link XMLElementDefinition}.
	 * @param xbrlType {@link XBRLXSDTypeDefinition} for this {@link XMLElementDefinition}
	 * @return old {@link XBRLXSDTypeDefinition}
	 */
	public XBRLXSDTypeDefinition setType(final XBRLXSDTypeDefinition xbrlType){
		final XBRLXSDTypeDefinition old = this.xbrlType;
		
		this.xbrlType = xbrlType;
		
		return old;
	}
	
	/**
	 * Constructs an {@link XMLElementDefinition} within provided {@link DTSContainer}
	 * @param family {@link DTSContainer} for this {@link XMLElementDefinition}
	 */
	public XMLElementDefinition(final DTSContainer family) {
		super(family);
	}
		
	/**
	 * Copies the resolved type and declaration. The QName and the substitution-group caches are
	 * rebuilt lazily.
	 */
	private XMLElementDefinition(final XMLElementDefinition frag) {
		super(frag);
		
		this.xbrlType = frag.xbrlType;
		this.elementDecl = frag.elementDecl;
	}
	
	@Override
	public void clear() throws Throwable {
		// The derived caches are reset before super.clear(), so nothing remains cached against the
		// cleared content.
		xbrlType = null;
		qName = null;
		
		elementDecl = null;
		
		synchronized (LCK_vQNames) {
			if(vQNames!=null) {
				vQNames.clear();
			}
			
			vQNames = null;
			
			if(htIsInSubstitutionGroup != null) {
				htIsInSubstitutionGroup.clear();
			}
			
			htIsInSubstitutionGroup = null;
		}
		
		super.clear();
	}
	
	/**
	 * Return full qualified name of this concept parsed from taxonomy target namespace and the name of the item
	 */
	public QName getQName() {
		// The QName is computed once and cached. setName and clear reset it.
		if(qName == null) {
			if(this == nullConcept) {
				qName = new QName("", "");
			} else {
				final XBRLTaxonomy thisTaxonomy = getParentDocument();
				// Without a parent taxonomy, the QName has an empty namespace and an empty prefix.
				final String 	ns 	= thisTaxonomy==null?"":thisTaxonomy.getTargetNamespace();
				
				
				String 		prf 	= thisTaxonomy==null?"":thisTaxonomy.getPrefix(ns);
				
				// A null prefix is normalised to empty, because the QName constructor rejects a
				// null prefix.
				if(prf == null) {
					prf = "";
				}
				
				try {
					qName = new QName(ns, getName(), prf);
				} catch(final IllegalArgumentException e) {
					// javax.xml.namespace.QName rejects a null local part with
					// IllegalArgumentException. An element without a name attribute therefore
					// surfaces here as a NullPointerException.
					throw new NullPointerException(e.getLocalizedMessage());
				}
			}				
		}
		return qName;
	}
	
	/**
	 * Returns {@link XBRLTaxonomy} containing this {@link XMLElementDefinition}
	 */
	@Override
	public XBRLTaxonomy getParentDocument() {
		return (XBRLTaxonomy)super.getParentDocument();
	}
	
	/**
	 * returns name of the node this XBRLDefinitionEntry represents. This is limited to FragmentNodeType.ELEMENT
	 * @return null or name of the item
	 */
	public String getName() {
		return getAttributeValue(name);
	}
	
	/**
	 * Sets new name for this concept
	 * @param newName new name of this concept
	 * @return previous name
	 */
	public String setName(final String newName) {
		final String oldName = getName();
		
		if(newName != null){
			addAttribute(name, newName);
		} else {
			delAttribute(name);
		}

		// Both cached values are derived from the name. They are reset so they are looked up again
		// under the new name.
		this.elementDecl = null;
		this.qName = null;
		
		return oldName;
	}
	
	/**
	 * Returns {@link ElementDecl} referenced by this {@link XMLElementDefinition}
	 * @return {@link ElementDecl} referenced by this {@link XMLElementDefinition}
	 */
	private ElementDecl getElementDeclaration() {
		// The declaration is looked up once in the super schema by the fingerprint of target
		// namespace plus name. A null result means the element is not in the compiled schema. Without
		// a parent taxonomy there is no declaration, and null is returned.
		if(this.elementDecl == null) {
			final XBRLTaxonomy thisTaxonomy = getParentDocument();
			if(thisTaxonomy == null) {
				return null;
			}
			final EnterpriseConfiguration config = (EnterpriseConfiguration)getContainer().getConfiguration().getUnderlyingConfiguration();
			final String tns = thisTaxonomy.getTargetNamespace();
			final int f = config.getNamePool().getFingerprint(tns==null?"":tns, getName());
			
			this.elementDecl = config.getSuperSchema().getElementDecl(f);
        }
		
		return elementDecl;
	}
	
	
	/**
	 * Returns {@link XBRLXSDTypeDefinition} of this element definition
	 * @return xbrl schema type of this {@link XMLElementDefinition}
	 */
	public XBRLXSDTypeDefinition getType() {
		// An explicitly set type wins. Otherwise the type is taken from the schema declaration and
		// cached. It stays null if there is no declaration.
		if(xbrlType == null) {
			ElementDecl ed = getElementDeclaration();
			
			if(ed != null) {
				xbrlType = new XBRLXSDTypeDefinition(getContainer(), ed.getType());
			}
		}
		
		return xbrlType;
	}
	
	/**
	 * Returns {@link ContentValidator} for this element definition. Null if it cannot be created
	 * @return {@link ContentValidator} for this element definition
	 */
	public ContentValidator getContentValidator() {
		try {
			final PipelineConfiguration 					pConfig = getContainer().getConfiguration().getUnderlyingConfiguration().makePipelineConfiguration();
			// The receiver discards all output, so this validator only checks content. Both an
			// element declaration and a type must be resolvable here.
			final ContentValidator								contentValidator = ContentValidator.makeValidatorForType(getElementDeclaration(), getType().getXSDType(), pConfig, new XBRLXSDTypeDefinition.ClsIgnoreAllReceiver(pConfig));

			contentValidator.setContainingElement(getElementDeclaration().getFingerprint(), 0);

			final ConversionRules rules = new ConversionRules(); 

			contentValidator.setValidationContext( new ValidationContext(rules));

			return contentValidator;	        	
		} catch (final ValidationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns {@link SimpleContentValidator} for this element definition. Null if cannot be created
	 * @return {@link SimpleContentValidator} for this element definition. Null if cannot be created
	 * @deprecated use {@link #getContentValidator()}, as the 2-stage validation will destroy micro schemas and intermediary schemas
	 */
	@Deprecated
	public SimpleContentValidator getSimpleContentValidator() {
		final ContentValidator contentValidator = getContentValidator();
		
		if(contentValidator instanceof SimpleContentValidator) {
			return (SimpleContentValidator)contentValidator;
		}
		
		return null;
	}

    /* (non-Javadoc)
     * @see com.elbeno.xbrl.om.XMLFragment#setId(java.lang.String)
     */
    @Override
    public void setId(String newId) throws XBRLInconsistentDTSException {
    	String oldVal = getId();
    	
    	// If registering the new id with the taxonomy fails, the previous id is restored before
    	// the exception is rethrown. This keeps the fragment and the taxonomy's id index in
    	// agreement.
    	try {
    		super.setId(newId);
    		
    		final XBRLTaxonomy	len = getParentDocument();
    		
    		if(len!=null) {
    			len.addIdOfElement(this, newId);
    		}
    		
    	} catch(XBRLInconsistentDTSException ieDTS) {
    		setId(oldVal);
    		throw ieDTS;
    	}
    }
    
    /**
     * Returns Qualified Name of Element in this element's substitution group if defined. Null if undefined
     * @return QName of the Substitution Group for this Element Definition. Null if undefined
     */
	public QName getSubstitutionGroup() {
		// An explicit substitutionGroup attribute takes precedence over the compiled schema.
		QName 		rVal = getAttributeQNameValue(substitutionGroup);
		
		if(rVal == null){
			// attempt to obtain from superSchema
			ElementDecl elementDecl = getElementDeclaration();
			
			if(elementDecl == null) {
				return null;
			}
			
			Set<ElementDecl> ownerSet = null;
			
			try {
				ownerSet = elementDecl.getSubstitutionGroupOwners();
			} catch(UnresolvedReferenceExceptionImpl e) {
				ownerSet = new HashSet<ElementDecl>();
                elementDecl.gatherSubstitutionGroupOwnersTransitively(ownerSet);
			}
			
			// The value stays null here when no owner set was obtained from the declaration.
			if(ownerSet == null) {
				return null;
			}
			
			// A QName is produced only when the schema gives exactly one substitution-group owner.
			// Zero or several owners return null.
			if(ownerSet.size() > 1 || ownerSet.size() == 0) {
				return null;
			}
			
			final ElementDecl superElement = ownerSet.iterator().next();

			String prefix = "";
			final String namespace = superElement.getTargetNamespace();
			
			final Iterator<XBRLTaxonomy> taxonomies = getContainer().getTaxonomyByNamespace(namespace);
			
			// The prefix comes from the first taxonomy declaring the namespace. It stays empty
			// when no taxonomy is found or the prefix is blank.
			if(taxonomies.hasNext()) {
				
				final XBRLTaxonomy tax = taxonomies.next();
				
				prefix = tax.getPrefix(namespace);
				
				if(prefix == null || prefix.trim().isEmpty()) {
					prefix = "";
				}
			}
			
			
			rVal = new QName(namespace, superElement.getName(), prefix);
		}

		return rVal;
	}

	/**
	 * Sets concept this element is in substitution group with
	 * @param newType new type of the substitution group this element definition belongs to
	 * @return old value
	 */
	public QName setSubstitutionGroup(final QName newType) {
		// The old value may come from the schema rather than the attribute, because
		// getSubstitutionGroup falls back to the element declaration.
		final QName oldVal = getSubstitutionGroup();
		
		if(newType == null) {
			delAttribute(substitutionGroup);
			
			synchronized(LCK_vQNames) {
				if(vQNames != null) {
					vQNames.clear();
				}
				
				vQNames = null;
			}
		} else {
			
			// The cached hierarchy is dropped when the group changes or none was set before.
			// Setting the same group keeps it.
			if(oldVal == null || !oldVal.equals(newType)) {
				synchronized(LCK_vQNames) {
					if(vQNames != null) {
						vQNames.clear();
					}
					
					vQNames = null;
				}
			}

			// The attribute is stored as the string form of a QNameValue built from the prefix,
			// namespace and local part.
			final QNameValue qval = new QNameValue(newType.getPrefix(), newType.getNamespaceURI(), newType.getLocalPart());
			
			addAttribute(substitutionGroup, qval.toString());
		}
		
		return oldVal;
	}
	
	/**
	 * Return flag <code>nillable</code>
	 */
	public boolean getNillable() {
		final String value = getAttributeValue(XMLElementDefinition.nillable);
		
		if(value == null) {
			ElementDecl elementDecl = getElementDeclaration();
			
			if(elementDecl != null) {
				return elementDecl.isNillable();
			}
			
			return false;
		} else {
			return Boolean.parseBoolean(value);
		}
	}

	/**
	 * Return value of <code>nillable</code> flag for this element definition before it was reset
	 * @param newVal new value of nillable flag
	 */
	public Boolean setNillable(final Boolean newVal) {
		final String oldValue = getAttributeValue(XMLElementDefinition.nillable);
		
		if(newVal==null) {
			delAttribute(nillable);
		} else {
			addAttribute(nillable, newVal.toString());
		}
		
		// Boolean.parseBoolean(null) is false, so an absent attribute is reported as false, never
		// null. Unlike getNillable, this does not consult the schema declaration.
		return Boolean.parseBoolean(oldValue);
	}

	/**
	 * Returns <code>abstract</code> flag for this element definition
	 */
	@Deprecated
	public boolean getAbstract() {
		final String value = getAttributeValue(abstract_);

		if(value == null) {
			ElementDecl elementDecl = getElementDeclaration();
			
			if(elementDecl != null) {
				return elementDecl.isAbstract();
			}

			return false;
		} else {
			return Boolean.parseBoolean(value);
		}
	}
	
    /**
     * Returns <code>abstract</code> flag for this element definition
     */
    public boolean isAbstract() {
            return getAbstract();
    }

	/**
	 * Sets the <code>abstract</code> flag for xsd document and returns original flag if it present
	 * @param newVal new value of the flag
	 * @return old value of the flag
	 */
	public Boolean setAbstract(final Boolean newVal) {
		final String oldvalue = getAttributeValue(abstract_);

		if(newVal==null) {
			delAttribute(abstract_);
		} else {
			addAttribute(abstract_, newVal.toString());
		}
		
		// An absent attribute is returned as false, and the schema declaration is not consulted.
		return Boolean.parseBoolean(oldvalue);
	}

	/**
	 * Returns <code>fixed</code> attribute of the element definition
	 * @return null or value of the fixed attribute if it exists
	 */
	public String getFixed() {
		final String value = getAttributeValue(XMLElementDefinition.fixed);
		
		if(value == null) {
			ElementDecl elementDecl = getElementDeclaration();
			
			if(elementDecl != null) {
				String returnValue = null;
				
				AtomicSequence aseq = elementDecl.getFixedValue();
				
				if(aseq!=null) {
					returnValue = aseq.getStringValue();
				}
				
				return returnValue;
			}

			return null;
		} else {
			return value;
		}
	}

	/**
	 * Sets new <code>fixed</code> attribute and returns old value
	 * @return old value of the fixed attribute, either null or an actual old value
	 */
	public String setFixed(final String newVal) {
		final String oldval = getAttributeValue(XMLElementDefinition.fixed);
		
		if(newVal==null) {
			delAttribute(fixed);
		} else {
			addAttribute(fixed, newVal);
		}
		
		// Returns only the raw attribute value, without the schema fallback used by getFixed.
		return oldval;
	}
	
	/**
	 * Value of <code>final</code> attribute.
	 * @see #getBlock()
	 * @return one of {@link #ALL}, {@link #EMPTY}, {@link #EXTENSION}, {@link #RESTRICTION}, or {@link #UNDEFINED} if not set
	 */
	public int getFinal() {
		final String finalValue = getAttributeValue(final_);
		
		if(finalValue == null) {
			return UNDEFINED;
		}
		// Only single-token values are recognised. Anything else, such as a space-separated list,
		// reads back as EMPTY.
		return getFinal(finalValue);
	}	
	
	/**
	 * Sets <code>final</code> attribute
	 * @see #getFinal()
	 * @return old value
	 */
	public Integer setFinal(final Integer finals) {
		final Integer beforeValue = getFinal();
		
		// Both null and UNDEFINED remove the attribute rather than writing a value.
		if(finals==null || finals == UNDEFINED) {
			delAttribute(final_);
		} else {
			addAttribute(final_, getFinal(finals));
		}
		
		return beforeValue;
	}
	
	/**
	 * Returns the value for this object in constant form from the parameter in the string
	 * @param final_ string representation of one of {@link XMLElementDefinition#final_}
	 * type
	 * @return int representation of {@link XMLElementDefinition#final_} attribute, {@link #EMPTY} if unrecognized
	 */
	public static int getFinal(final String final_) {
		if("#all".equals(final_)) {
			return ALL;
		}
		if("extension".equals(final_)) {
			return EXTENSION;
		}
		if("restriction".equals(final_)) {
			return RESTRICTION;
		}
		return EMPTY;
	}
	
	
	/**
	 * Returns the string form of the provided {@link XMLElementDefinition#final_} constant
	 * @param final_ int representation of one of {@link XMLElementDefinition#final_}
	 * type
	 * @return string representation of {@link XMLElementDefinition#final_} attribute 
	 * @throws XBRLRuntimeException if unrecognized constant is used.
	 */
	public static String getFinal(final int final_) {
		switch(final_) {
		// UNDEFINED and EMPTY both map to null. Any constant not listed below throws
		// XBRLRuntimeException.
		case UNDEFINED: return null;
		case EMPTY:		return null;
		case ALL:		return "#all";
        case EXTENSION: return "extension";
        case RESTRICTION: return "restriction";
		}
		
		final XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(7, Integer.valueOf(final_));
		
		throw new XBRLRuntimeException(e.getMessage(), e);
	}
	
	/**
	 * Value of <code>block</code> attribute. This value indicates what derivation elements this element definition
	 * can be used to substitute.
	 * @see #getFinal()
	 * @return one of {@link #ALL}, {@link #EMPTY}, {@link #EXTENSION}, {@link #RESTRICTION} or {@link #SUBSTITUTION}, or {@link #UNDEFINED} if not set
	 */
	public int getBlock() {
		final String blockValue = getAttributeValue(block);
		
		if(blockValue == null) {
			return UNDEFINED;
		}
		
		// Unrecognised or multi-token values read back as EMPTY.
		return getBlock(blockValue);
	}

	/**
	 * Sets <code>block</code> attribute 
	 * @see #getBlock()
	 * @return old value
	 */
	public Integer setBlock(final Integer blocks) {
		final Integer beforeValue = getBlock();
		
		// Both null and UNDEFINED remove the attribute.
		if(blocks==null || blocks == UNDEFINED) {
			delAttribute(block);
		} else {
			addAttribute(block, getBlock(blocks));
		}
		
		return beforeValue;
	}
	
	/**
	 * Returns the value for this object in constant form from the parameter in the string
	 * @param block_ string representation of one of {@link XMLElementDefinition#block} type
	 * @return int representation of {@link XMLElementDefinition#block} attribute, {@link #EMPTY} if unrecognized
	 */
	public static int getBlock(final String block_) {
		if("#all".equals(block_)) {
			return ALL;
		}
		if("extension".equals(block_)) {
			return EXTENSION;
		}
		if("restriction".equals(block_)) {
			return RESTRICTION;
		}
		if("substitution".equals(block_)) {
			return SUBSTITUTION;
		}
		
		return EMPTY;
	}
	
	
	/**
	 * Returns the value for this object in constant form from the parameter provided as integer
	 * @param block_ int representation of one of {@link XMLElementDefinition#block} type
	 * @return string representation of {@link XMLElementDefinition#block} attribute 
	 * @throws XBRLRuntimeException if unrecognized constant is used.
	 */
	public static String getBlock(final int block_) {
		switch(block_) {
		// UNDEFINED and EMPTY both map to null. Any constant not listed below throws
		// XBRLRuntimeException.
		case UNDEFINED: return null;
		case EMPTY:		return null;
		case ALL:		return "#all";
        case EXTENSION: return "extension";
        case RESTRICTION:return "restriction";
        case SUBSTITUTION:return "substitution";
		}
		
		final XBRLValidationException e = new XBRLValidationExceptionEncapsulateSchemaException(6, Integer.valueOf(block_));
		
		throw new XBRLRuntimeException(e.getMessage(), e);
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XMLFragment#getAttributes()
	 */
	@Override
	public Iterator<XBRLAttribute> getAttributes() {
		// Unqualified attributes, such as name and type, and attributes in the XBRL instance
		// namespace are hidden. Only attributes from other namespaces are iterated.
		return new AttributeFilter(super.getAttributes(), null) {
			@Override
			public boolean shouldBeSkiped(XBRLAttribute atr) {
				final String ns = atr.getNodeName().getNamespaceURI();
				
				return ""	.equals(ns)
					|| "http://www.xbrl.org/2003/instance"	.equals(ns);
			}
		};
	}

	/**
	 * Returns child elements of this element definition other than <code>complexType</code> and <code>simpleType</code>
	 * @return {@link Iterator} over the child elements that are not type declarations
	 */
	public Iterator<XMLFragment> getChildrenType() {
		return new Iterator<XMLFragment>() {
			private Iterator<XMLFragment>	iter = getElements();
			private boolean				isReady = false;
			private boolean				hasNext = false;
			private XMLFragment			next = null;
			
			private final QName complexTypeQName = new QName("http://www.w3.org/2001/XMLSchema", "complexType");
			private final QName simpleTypeQName = new QName("http://www.w3.org/2001/XMLSchema", "simpleType");

			@Override
			public boolean hasNext() {
				// The look-ahead is done lazily here, and next() only clears the flag. Callers
				// must therefore call hasNext() before each next(), or the same element is
				// returned again.
				if(!isReady){
					hasNext = advance();
					isReady = true;
				}
				
				return hasNext;
			}
			
			private boolean advance() {
				for(;iter.hasNext();) {
					next = iter.next();
					final QName qn = next.getNodeName();
					
					if(qn.equals(simpleTypeQName) || qn.equals(complexTypeQName)) {
						continue;
					}
					
					return true;
				}
				
				return false;
			}
			
			@Override
			public XMLFragment next() {
				isReady = false;
				return next;
			}
			
			@Override
			public void remove() {
				iter.remove();
			}			
		};
	}
			
	@Override
	public XMLElementDefinition generateNode() throws XBRLSerializationException {
		
		// Serialization requires a name, since the QName and schema lookups depend on it.
		if(getAttribute(XMLElementDefinition.name) == null) {
			throw new XBRLSerializationException("Concept definition has no name set");
		}
		
		final XBRLXSDTypeDefinition xbrlType2 = getType();
		
		if(xbrlType2!=null) {
			// Saxon's anonymous types have no global name to reference, so no type attribute is
			// written for them.
			if(!"http://ns.saxonica.com/anonymous-type".equals(xbrlType2.getName().getNamespaceURI()))
				addAttribute("type", xbrlType2.getName());
		} else {
			// Without a resolved type, any stale type attribute is removed before serialization.
			delAttribute(type);
		}
		
		super.generateNode();
		return this;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the QName, matching the first equality test in equals.
		return getQName().hashCode();
	}
	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof XMLElementDefinition) {
			final XMLElementDefinition entr = (XMLElementDefinition)obj;
			
			if(getQName().equals(entr.getQName())) {
				return true;
			}
			
			// Two definitions that both lack a container are equal only if their QNames match,
			// as tested above.
			if(getContainer()==null) {
				if(entr.getContainer()==null) {
					return false;
				}
			}
			
			if(getContainer()==null || entr.getContainer()==null) {
				return false;
			}
		}

		// The null concept is also considered equal to a null reference.
		if(nullConcept == this) {
			if(obj == null) {
				return true;
			}
		}
		
		return super.equals(obj);
	}
	
	@Override
	public QNameValue getValueKey() {
		final QName qname = getQName();
		
		return new QNameValue(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
	}
	
	/**
	 * returns elements for which this concept is <code>substitutionGroup</code>
	 * @return objects that substitutes for this concept
	 */
	public Collection<? extends XMLElementDefinition> getInSubstitutionGroup() {
		// This needs a schema declaration. Without one, the method throws instead of returning an
		// empty collection.
		if(getElementDeclaration() == null) {
			throw new UnsupportedOperationException("Cannot objtain elements in the subsitution group of another element if the taxonomy schema has not been read from XdmNode");
		}
		
		final Set<ElementDecl> elements = getElementDeclaration().getSubstitutionGroupMembers();
		
		final Vector<XMLElementDefinition> vElements = new Vector<XMLElementDefinition>(elements.size());
		for(ElementDecl elDecl:elements) {
			// Each member is resolved through the container by namespace and local name.
			final QName qn = new QName(elDecl.getTargetNamespace(), elDecl.getName());
			vElements.add(getContainer().getConcept(qn));
		}
		
		return vElements;
	}
	
	/**
	 * Returns objects representing tree of substitution groups this definition entry is a member of.
	 * <p>
	 * For instance: <b>someConcept</b> has substitutionGroup <b>xbrli:monetaryPItem</b>, which in turn has substitutionGroup <b>xbrli:item</b>.
	 * Call to getSubstitutionGroupHierarchy on <b>someConcept</b> would return both <b>xbrli:monetaryPItem</b> and <b>xbrli:item</b>.
	 * This would enable iterative climbing up the hierarchy of a webOfConcept if necessary. 
	 * @return tree of elements making the substitution group hierarchy of this element
	 */
	public Collection<XMLElementDefinition> getSubstitutionGroupHierarchy() {
		synchronized (LCK_vQNames) {
			if(vQNames == null) {
				vQNames = new LinkedList<XMLElementDefinition>();
				
				final QName substGroupQName = getSubstitutionGroup();
				
				if(substGroupQName != null) {
					collectSubstitutionGroupTree(substGroupQName, vQNames);
				}
			}
			
			// The cached list itself is returned, not a copy. It is dropped by clear() and by
			// setSubstitutionGroup, and rebuilt on the next call.
			return vQNames;
		}
		
	}

	private void collectSubstitutionGroupTree(final QName substGroup, final List<XMLElementDefinition> collection) {
		final DTSContainer fam = getContainer();
		final XMLElementDefinition concept = fam.getConcept(substGroup);
		
		// The concept is appended before its own ancestors, so the list runs from nearest to
		// farthest. For example, someConcept to monetaryPItem to xbrli:item yields [monetaryPItem,
		// item].
		collection.add(concept);
		
		// stop climbing at the XBRL instance namespace
		if("http://www.xbrl.org/2003/instance".equals(substGroup.getNamespaceURI())) {
			return;
		} else {		
			// This reuses the ancestor's own cached hierarchy. It takes the ancestor's lock while
			// this element's lock is held, so locks are taken in order up the chain.
			collection.addAll(concept.getSubstitutionGroupHierarchy());
		}
	}
	
	/**
	 * Tells if current element definition represents a substitution group of provided element
	 * @param e {@link XMLElementDefinition} that is (sometime down the road) itself or other concept is a substitution group for this one
	 * @return true if current element representes the substitution group of the provided element
	 */
	public boolean isInSubstitutionGroup(final XMLElementDefinition e) {
		// Answers are cached per argument in htIsInSubstitutionGroup, guarded by LCK_vQNames. The
		// recursive call below climbs e's substitution-group chain while still holding this same
		// lock. Java monitors are reentrant, so that does not deadlock. Every step of the climb
		// records its answer for the element it was asked about.
		synchronized (LCK_vQNames) {
			if(htIsInSubstitutionGroup== null) {
				htIsInSubstitutionGroup = new HashMap<XMLElementDefinition, Boolean>();
			}
			
			Boolean isInSubstitutionGroup = htIsInSubstitutionGroup.get(e);
			if(isInSubstitutionGroup != null) {
				return isInSubstitutionGroup.booleanValue();
			}
			
			// An element counts as being in its own substitution group. This is also where the
			// climb ends successfully.
			if(XMLElementDefinition.this.equals(e)) {
				isInSubstitutionGroup = true;
				htIsInSubstitutionGroup.put(e, isInSubstitutionGroup);
				return true;
			}
			
			final QName 	fSubstitutionGroup = e.getSubstitutionGroup();
			final DTSContainer	family 					= e.getContainer();		
			final XMLElementDefinition defObj 	= family.getConcept(fSubstitutionGroup);
			
			// The chain ends without reaching this element when no concept is found for the
			// substitution group. That negative answer is cached too.
			if(defObj == null) {
				htIsInSubstitutionGroup.put(e, false);
				return false;
			}
			
			if(!(defObj instanceof XMLElementDefinition)) {
				htIsInSubstitutionGroup.put(e, false);
				return false;
			}
			
			boolean rval = isInSubstitutionGroup(defObj);
			htIsInSubstitutionGroup.put(e, rval);
			return rval;
		}
		
	}	
	
	@Override
	public String getFriendlyName() {
		String pName = Messages.getString("XMLElementDefinition.1");
		
		// The default parent text is replaced by the parent's friendly name when a parent exists.
		if(getParentXBRL() != null) {
			pName = getParentXBRL().getFriendlyName();
		}
		
		return String.format(Messages.getString("XMLElementDefinition.0"), XMLTools.qnameToString3(getQName()), pName);		
	}
	
	@Override
	public String getFriendlyName(final int options, final LabelsProvider prefLabelsProvider) {
		// Bit 4 selects the short format without a parent name. Bit 8 forces the QName. Bit 16
		// uses the label provider, but only when bit 8 is clear. With neither set, the QName is
		// used.
		if((options & 4)==4) {
			return String.format(Messages.getString("XMLElementDefinition.2"), (options & 8)==8?
					XMLTools.qnameToString3(getQName()):((options & 0x10)==0x10)?prefLabelsProvider.getLabel(this):XMLTools.qnameToString3(getQName()));
		}
		
		String pName = Messages.getString("XMLElementDefinition.1");
		
		if(getParentXBRL() != null) {
			pName = getParentXBRL().getFriendlyName();
		}
		
		return String.format(Messages.getString("XMLElementDefinition.0"), (options & 8)==8?
				XMLTools.qnameToString3(getQName()):((options & 0x10)==0x10)?prefLabelsProvider.getLabel(this):XMLTools.qnameToString3(getQName()), pName);		
	}

	/**
	 * Returns true if it is defined that this entry is a total
	 * @param roleType Role to track down
	 * @return true if concept represents a total
	 */
	public boolean isTotal(XBRLRoleType roleType) {
		return RoleChecker.isTotal(roleType);
	}

	/**
	 * Returns {@link XMLFragment} representing a complexType for this <code><xsd:element></code>
	 * @return {@link XMLFragment} or null if this is a simple type, including raw string and no children types
	 */
	protected XMLFragment getComplexType() {
		final QName cType = new QName("http://www.w3.org/2001/XMLSchema", "complexType");
		XMLFragment rVal = null;
		
		// axis 3 is the child axis
		AxisIterator it = this.iterateAxis((byte) 3, NodeKindTest.ELEMENT);
		NodeInfo node = null;
		// The loop ends at the first complexType child, because rVal stops being null. Later
		// complexType children are never looked at, and non-XMLFragment nodes are skipped.
		while ((node = 	it.next()) 	!= null 
			&& 		rVal							== null	) {
			if(!(node instanceof XMLFragment)) {
				continue;
			}
			
			XMLFragment frag = (XMLFragment)node;
			
			if(frag.getNodeName().equals(cType)) {
				rVal = frag;
			}
		}
		
		return rVal;
	}
	
	
}
