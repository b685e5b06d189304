/*
 * Models an XBRL extended link element (presentation, calculation, definition, label, reference,
 * footnote, formula, generic or another schema-declared link) inside a DTS container, and is the
 * abstract base of the concrete link classes. The static createExtendedLink factories pick the
 * subclass from the element QName. The link resolves its role to a role-type code, joins the
 * DTSBase for its linkbase type and role, and keeps a per-arcrole count of the relationships it
 * adds to that base. Resources, locators, documentation and arcroles are read lazily from the XML
 * into nullable caches that clear() and clearCaches() reset. Validation is dispatched by processor
 * type, and generateNode rebuilds the XML children while keeping arc labels unique.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMRoleTypeMissing;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationImpl;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLInternalErrorException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSchemaException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateDTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateURISyntaxException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleTypeUnresolvable;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.EmptyList;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.SchemaCompiler;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.type.SchemaException;

import org.apache.logging.log4j.Level;

public abstract class XBRLExtendedLink extends XLinkElement implements
		Serializable, XBRLDTSDocument, XBRLAllowsDocumentation,
		XBRLValidation {

	private static final long serialVersionUID = 60846584061799093L;

	/**
	 * The default link role URI; validateExtendedLink skips the usedOn check for a role type with
	 * exactly this URI.
	 */
	public final static String standard_role_URI = "http://www.xbrl.org/2003/role/link";

	/**
	 * Null means link:documentation children have not been read yet; getDocumentation fills it on
	 * first access and clear() resets it to null.
	 */
	private List<XBRLDocumentation> documentation = null;

	/**
	 * Integer code of the role type in the container, not the object itself; getRoleType turns it
	 * back into an XBRLRoleType through container.getRoleType(code) and caches it again after a
	 * slower lookup.
	 */
	private Integer roleType = null;

	/**
	 * Arcroles in extended link / number of arches 
	 */
	private Map<Integer, Integer> arcroles = null;

	/**
	 * Keyed by the code that container.addResource returns; the LinkedHashMap keeps insertion
	 * order, so getResources and serialization list resources in the order they were added. Null
	 * means not yet read from the XML.
	 */
	private LinkedHashMap<Integer, XBRLResource> resources = null;

	/**
	 * Locators grouped by xlink:label, since several locators may share one label. readLocators
	 * builds it, removeRelationship drops the labels of removed arcs, and a null value makes the
	 * next access rebuild it from the XML.
	 */
	private HashMap<String, List<XBRLLocator>> cacheLocators = null;

	/**
	 * Resource elements grouped by xlink:label, built on demand by getCacheResources and dropped
	 * by clearCaches and clear().
	 */
	private HashMap<String, List<XBRLResource>> cacheResources = null;

	/**
	 * Arcs grouped by arcrole URI, installed through setRelationshipsByArcrole and consumed entry
	 * by entry by getArcsByArcrole.
	 */
	private Map<String, List<XBRLArc>> relationshipsByArcrole = null;

	/**
	 * The anonymous subclass routes validation by processor type: core, EFM and table processors
	 * each get their own method, and any other processor gets a null report.
	 */
	protected XBRLValidationImpl validation = new XBRLValidationImpl(this) {
			@Override
			protected XBRLValidationReport performXBRLValidation(
					XBRLPlugInProcessor processor) {
				if (processor instanceof XBRLCoreProcessor)
					return validateExtendedLink((XBRLCoreProcessor) processor);

				else if (processor instanceof EFMProcessor)
					return validateExtendedLinkEFM((EFMProcessor) processor);

				else if (processor instanceof XBRLTableProcessor)
					return validateTableProcessor((XBRLTableProcessor) processor);

				else
					return null;
			}
		};

	/**
	 * The DTSBase for this link's linkbase type and role; getDTSBase resolves it lazily and
	 * setDTSBase moves the link between bases.
	 */
	private DTSBase base = null;

	/**
	 * DTS key, allocated by the container on the first getDTSKey call; it also serves as hashCode,
	 * and clear() unregisters the link only when it is non-null.
	 */
	private Integer key = null;

	/**
	 * Standard XBRL 2.1 arcroles allowed on each standard linkbase element, filled once by the
	 * static block below. checkValidArcroleOnLink looks up this table, so an element type with no
	 * entry (formula, generic or other links) accepts any arcrole.
	 */
	protected static HashMap<QName, HashSet<String>> arcrolesByExtendedLinkInXBRL21 = new HashMap<QName, HashSet<String>>();

	static {
		HashSet<String> hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/parent-child");
		arcrolesByExtendedLinkInXBRL21.put(PresentationLinkbase.lbType, hset);

		hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/summation-item");
		arcrolesByExtendedLinkInXBRL21.put(CalculationLinkbase.lbType, hset);

		hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/concept-label");
		arcrolesByExtendedLinkInXBRL21.put(LabelLinkbase.lbType, hset);

		hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/essence-alias");
		hset.add("http://www.xbrl.org/2003/arcrole/general-special");
		hset.add("http://www.xbrl.org/2003/arcrole/requires-element");
		hset.add("http://www.xbrl.org/2003/arcrole/similar-tuples");
		arcrolesByExtendedLinkInXBRL21.put(DefinitionLinkbase.lbType, hset);

		hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/fact-footnote");
		arcrolesByExtendedLinkInXBRL21.put(FootnoteLinkbase.lbType, hset);

		hset = new HashSet<String>();
		hset.add("http://www.xbrl.org/2003/arcrole/concept-reference");
		arcrolesByExtendedLinkInXBRL21.put(ReferenceLinkbase.lbType, hset);
	}

	protected XBRLExtendedLink(final DTSContainer container) {
		super(container);
	}

	protected XBRLExtendedLink(final XMLFragment fragment) {
		super(fragment);
	}

	/**
	 * Copy constructor; cloneProps carries over only the role code and base, so the copy has empty
	 * caches and obtains its own DTS key on its first getDTSKey call.
	 */
	protected XBRLExtendedLink(final XBRLExtendedLink link) {
		super(link);
		cloneProps(link);
	}

	protected XBRLExtendedLink(final DTSContainer container,
			final XBRLExtendedLink element) {
		super(container, element);
		cloneProps(element);
	}

	/**
	 * Only the role-type code and the DTSBase reference are shared; caches, key and counts start
	 * empty on the new object.
	 */
	private void cloneProps(final XBRLExtendedLink link) {
		roleType = link.roleType;
		base = link.base;
	}

	protected XBRLExtendedLink(final XBRLDocument document,
			final DTSContainer container) {
		super(container);
	}

	/**
	 * Creates the link in the fragment's container, then calls replace(fragment) to take over that
	 * fragment's content.
	 */
	protected XBRLExtendedLink(final XBRLDocument document,
			final XMLFragment fragment) {
		this(document, fragment.getContainer());
		replace(fragment);
	}

	/**
	 * Builds an empty link element with the given QName and sets xlink:type to "extended"; role
	 * and registration are left to the caller or to other constructors.
	 */
	protected XBRLExtendedLink(final DTSContainer container, final QName name) {
		super(container);
		setNodeName(name);
		setSType("extended");
	}

	/**
	 * @throws XBRLInconsistentDTSException 
	 */
	protected XBRLExtendedLink(final XBRLDocument document,
			final DTSBase base, 	final QName name) throws XBRLInconsistentDTSException {
		// Role and base come from the given DTSBase; the link is added to the DTS only after the
		// role is set, so the registration already sees the right role.
		this(base.getContainer(), name);
		setRoleType(base.getRole());
		getContainer().addDocumentToDTS(this);
	}

	/**
	 * Builds a new in-memory link: it takes its container from the document or else from the role
	 * type, sets the role, and then attaches to the document root or, with no document, registers
	 * directly in the DTS.
	 */
	protected XBRLExtendedLink(final XBRLDocument document,
			final XBRLRoleType type, 	final QName name) {
		// the document's container first: a standard role type belongs to the static container
		this(document != null ? document.getContainer() : type != null ? type
				.getContainer() : null, name);

		if (type != null) {
			setRoleType(type);
		}

		if (document != null) {
			// The parent must be set before addExtendedLink so the root node sees a link that
			// already points back to it.
			setRawParentXBRL(document.getDocumentRootNode());
			document.getDocumentRootNode().addExtendedLink(this);

		} else {
			getContainer().addDocumentToDTS(this);
		}

		// All caches start as empty maps rather than null, so readResources, readLocators and the
		// arcrole reader never scan XML for a link built in memory; its content comes only from
		// later add calls.
		arcroles = new HashMap<Integer, Integer>();
		resources = new LinkedHashMap<Integer, XBRLResource>();
		cacheLocators = new HashMap<String, List<XBRLLocator>>();
		cacheResources = new HashMap<String, List<XBRLResource>>();
		relationshipsByArcrole = new HashMap<String, List<XBRLArc>>();
	}

	/**
	 * Gets the element type.
	 * 
	 * @return the element type
	 * 
	 * @see com.elbeno.xbrl.om.XBRLElement#getElementType()
	 */
	@Override
	protected int getElementType() {
		return 3;
	}

	/**
	 * Gets the DTS key.
	 * 
	 * @return the DTS key
	 * 
	 * @see com.elbeno.xbrl.om.XBRLDTSDocument#getDTSKey()
	 */
	public Integer getDTSKey() {
		// The key is allocated and registered with the container on first use. Because hashCode
		// returns this key, putting a link into a hash collection is enough to allocate and
		// register it.
		if (key == null) {
			DTSContainer container = getContainer();
			key = container.getNextDocumentKeyCode();
			container.setDocumentCode(this);
		}

		return key;
	}

	/**
	 * Clears the object
	 * 
	 * Not thread safe
	 */
	public void clear() throws Throwable {

		// Tear-down runs in order: leave the base, release the role-type use, clear owned
		// resources, drop caches, unregister from the DTS, then discard the base if it became
		// empty.
		if (base != null) {
			base.removeExtendedLink(this);
		}

		DTSContainer container = getContainer();
		if (roleType != null && container != null) {
			XBRLRoleType rt = container.getRoleType(roleType);
			if (rt != null) {
				rt.delUse(this);
			}
		}

		if (resources != null) {
			// ResourceStart and ResourceEnd bracket the bulk clearing, and the finally block makes
			// listeners see ResourceEnd even when a resource's clear throws. Iterating a snapshot
			// array keeps the loop unaffected if a resource's clear changes this map.
			container
					.firePropertyChangeEvent("ResourceStart", Boolean.FALSE, Boolean.TRUE);
			try {
				XBRLResource[] lr = resources.values().toArray(
						new XBRLResource[0]);
				for (XBRLResource resource : lr) {
					resource.clear();
				}

			} finally {
				container.firePropertyChangeEvent("ResourceEnd", Boolean.FALSE,
						Boolean.TRUE);
			}

			resources.clear();
			resources = null;
		}

		if (arcroles != null) {
			arcroles.clear();
			arcroles = null;
		}

		if (cacheResources != null) {
			cacheResources.clear();
			cacheResources = null;
		}

		if (cacheLocators != null) {
			cacheLocators.clear();
			cacheLocators = null;
		}

		if (documentation != null) {
			for (XBRLDocumentation ed : documentation) {
				ed.clear();
			}
			documentation.clear();
			documentation = null;
		}

		// Unregistration runs only when a DTS key was allocated; a link whose key was never
		// requested is not removed from the container.
		if (container != null && key != null) {
			container.delDocumentFromDTS(this);
			container.removeCodeDocument(key);

		}

		// The base was left at the top of this method, so here it is cleared only when this link
		// was its last member.
		if (base != null) {
			if (base.isEmpty()) {
				base.clear();
			}
			base = null;
		}

		// After this, validate, invalidate and getValidationReport would dereference a null field,
		// so clear() must be the last call made on the object.
		validation = null;

		roleType = null;

		super.clear();
	}

	/**
	 * Gets the parent document.
	 * 
	 * @return the parent document
	 * 
	 * @see com.elbeno.xbrl.om.XBRLElement#getParentDocument()
	 */
	public XBRLDocument getParentDocument() {
		return super.getParentDocument();
	}

	/**
	 * @throws XBRLInconsistentDTSException
	 */
	public void setDTSBase(final DTSBase base) throws XBRLInconsistentDTSException {
		// Does nothing when the base is unchanged (both null or equal). Otherwise the link leaves
		// its current base, which getDTSBase may resolve lazily first, and joins the new one;
		// passing null only detaches it.
		DTSBase dtsBase = getDTSBase();

		if ((dtsBase != null && dtsBase.equals(base))
				|| (dtsBase == null && base == null)) {
			return;
		}

		if (dtsBase != null) {
			dtsBase.removeExtendedLink(this);
		}

		this.base = base;

		if (base != null) {
			base.addExtendedLink(this);
		}

	}

	public DTSBase getDTSBase() {
		// Resolves the base lazily from the container by linkbase type and role. With no cached
		// role code it calls getRoleType(), which also resolves and caches that code. The result
		// stays null when there is no container or the container has no matching base.
		if (base == null) {
			DTSContainer container = getContainer();
			if (container == null)
				return null;

			QName ltype = getLinkbaseType();
			if (roleType != null) {
				base = container.getBase(ltype, roleType);

			} else {
				base = container.getBase(ltype, getRoleType());
			}
		}

		return base;
	}

	/**
	 * Relative XPath to this element's xlink:role attribute, written with the namespace prefixes
	 * used by this object's XPath helper.
	 */
	protected String getRolesXPath() {
		return "@_rs__xlink:role";
	}
	
	protected String getRoleNodeXPath(final String value) {
		return ".[@_rs__xlink:role = _rs__xs:anyURI(\""
		    + value + "\")]";
	}

	/**
	 * Equals.
	 * 
	 * @param object
	 *          the object
	 * 
	 * @return true, if equal
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object object) {
		// Identity short-cut first; any other extended link is compared by the superclass
		// objEquals, and non-link objects are never equal.
		if (this == object) {
			return true;
		}

		if (object instanceof XBRLExtendedLink) {
			return super.objEquals(object);
		}

		return false;
	}

	public int hashCode() {
		// Returns the DTS key, so calling hashCode allocates and registers a key if none exists
		// yet.
		return getDTSKey();
	}

	/**
	 * Checks if the hash depends on atribute.
	 * 
	 * @param attr
	 *          the attr
	 * 
	 * @return true, if is hash depends on atribute
	 * 
	 * @see com.elbeno.xbrl.om.proxy.XBRLNotifyStateChange#isHashDependsOnAtribute(javax.xml.namespace.QName)
	 */
	public boolean isHashDependsOnAtribute(final QName attr) {
		// The hash is the DTS key, not an attribute value, so changes to attributes never require
		// rehashing.
		return false;
	}

	/**
	 * Reset hash.
	 * 
	 * @see com.elbeno.xbrl.om.proxy.XBRLNotifyStateChange#resetHash()
	 */
	public void resetHash() {
	}

	/**
	 * Creates the extended link.
	 * 
	 * @param db
	 *          the db
	 * @param base
	 *          the base
	 * 
	 * @return the xBRL extended link
	 * @throws XBRLInconsistentDTSException 
	 */
	public static XBRLExtendedLink createExtendedLink(
			final XBRLDocument db, final DTSBase base)
			throws XBRLInconsistentDTSException {
		// Chooses the subclass from the base's linkbase QName, for example a presentation base
		// gives a PresentationLinkbase carrying the base's role. Any QName outside the eight known
		// types yields an OtherLinkbase that keeps the QName.
		QName ltype = base.getLinkbaseType();
		if (DefinitionLinkbase.lbType.equals(ltype)) {
			return new DefinitionLinkbase(db, base.getRole());

		} else if (PresentationLinkbase.lbType.equals(ltype)) {
			return new PresentationLinkbase(db, base.getRole());

		} else if (CalculationLinkbase.lbType.equals(ltype)) {
			return new CalculationLinkbase(db, base.getRole());

		} else if (LabelLinkbase.lbType.equals(ltype)) {
			return new LabelLinkbase(db, base.getRole());

		} else if (ReferenceLinkbase.lbType.equals(ltype)) {
			return new ReferenceLinkbase(db, base.getRole());

		} else if (FormulaLinkbase.lbType.equals(ltype)) {
			return new FormulaLinkbase(db, base.getRole());

		} else if (FootnoteLinkbase.lbType.equals(ltype)) {
			return new FootnoteLinkbase(db, base.getRole());

		} else if (GenericLinkbase.lbType.equals(ltype)) {
			return new GenericLinkbase(db, base.getRole());

		} else {
			return new OtherLinkbase(db, base.getRole(), ltype);
		}
	}

	/**
	 * Creates the extended link.
	 * 
	 * @param db
	 *          the db
	 * @param type
	 *          the type
	 * @param roleType
	 *          the role type
	 * 
	 * @return the xBRL extended link
	 * @throws XBRLInconsistentDTSException 
	 */
	public static XBRLExtendedLink createExtendedLink(
			final XBRLDocument db, final QName type,
			final XBRLRoleType roleType) throws XBRLInconsistentDTSException {
		// Same type switch as above, but the role comes straight from the given role type and an
		// unknown QName becomes an OtherLinkbase with that QName.
		if (DefinitionLinkbase.lbType.equals(type)) {
			return new DefinitionLinkbase(db, roleType);

		} else if (PresentationLinkbase.lbType.equals(type)) {
			return new PresentationLinkbase(db, roleType);

		} else if (CalculationLinkbase.lbType.equals(type)) {
			return new CalculationLinkbase(db, roleType);

		} else if (LabelLinkbase.lbType.equals(type)) {
			return new LabelLinkbase(db, roleType);

		} else if (ReferenceLinkbase.lbType.equals(type)) {
			return new ReferenceLinkbase(db, roleType);

		} else if (FormulaLinkbase.lbType.equals(type)) {
			return new FormulaLinkbase(db, roleType);

		} else if (FootnoteLinkbase.lbType.equals(type)) {
			return new FootnoteLinkbase(db, roleType);

		} else if (GenericLinkbase.lbType.equals(type)) {
			return new GenericLinkbase(db, roleType);

		} else {
			return new OtherLinkbase(db, roleType, type);
		}
	}

	/**
	 * Creates the extended link.
	 * 
	 * @param document
	 *          the document
	 * @param node
	 *          the node
	 * 
	 * @return the xBRL extended link
	 */
	public static XBRLExtendedLink createExtendedLink(
			final XBRLDocument document, final NodeInfo node) {
		// A node that is already a link object is returned as it is. Known element names are
		// wrapped only when the node is an XMLFragment; otherwise the method falls through and
		// returns null. Unknown names are accepted only if schema-aware XPath proves the element
		// can stand for xl:extended.
		if (node instanceof XBRLExtendedLink) {
			return (XBRLExtendedLink) node;
		}

		QName ltype = new QName(node.getURI(), node.getLocalPart());

		if (DefinitionLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new DefinitionLinkbase((XMLFragment) node);
			}

		} else if (PresentationLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new PresentationLinkbase((XMLFragment) node);
			}

		} else if (CalculationLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new CalculationLinkbase((XMLFragment) node);
			}

		} else if (LabelLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new LabelLinkbase((XMLFragment) node);
			}

		} else if (ReferenceLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new ReferenceLinkbase((XMLFragment) node);
			}

		} else if (FormulaLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new FormulaLinkbase((XMLFragment) node);
			}

		} else if (FootnoteLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new FootnoteLinkbase((XMLFragment) node);
			}

		} else if (GenericLinkbase.lbType.equals(ltype)) {
			if (node instanceof XMLFragment) {
				return new GenericLinkbase((XMLFragment) node);
			}

		} else {

			boolean supported;
			try {
				// A node already built under Saxon's EnterpriseConfiguration is accepted without
				// the schema check.
				if (node.getConfiguration() instanceof EnterpriseConfiguration) {
					supported = true;

				} else {

					// A fresh schema-aware processor shares the container's name pool and document
					// number allocator, so name codes and node identities of the existing tree
					// stay valid under it; resolvers and the error listener are copied so schema
					// loading behaves as in the container.
					Processor saxon = document.getContainer().getConfiguration();
					Processor ne = XMLTools.newProcessor(true);
					ne.getUnderlyingConfiguration().setNamePool(
					    saxon.getUnderlyingConfiguration().getNamePool());
					ne
					    .getUnderlyingConfiguration()
					    .setDocumentNumberAllocator(
					        saxon.getUnderlyingConfiguration()
					            .getDocumentNumberAllocator());

					EnterpriseConfiguration cf = (EnterpriseConfiguration) ne.getUnderlyingConfiguration();
					cf.setURIResolver(saxon.getUnderlyingConfiguration().getURIResolver());
					cf.setSchemaURIResolver(saxon.getSchemaManager().getSchemaURIResolver());
					cf.setErrorListener(saxon.getUnderlyingConfiguration().getErrorListener());

					SchemaCompiler sc = cf.newSchemaCompiler();
					sc.setErrorListener(document.getContainer().getSchemaCompiler().getErrorListener());
					sc.setDeferredValidationMode(true);
					// The processor's schema compiler is loaded with the initial XBRL schemas,
					// plus one extra schema when the container property for it is set to true.
					XBRL.loadInitialSchemas(ne, sc, document.getContainer().getProperties());
					if (new Boolean(document.getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/always_add_ref_2006_02_27_schema_to_DTS", "false"))) {
	          //add ref-2006-02-27 by default
						XBRL.loadSchema("http://www.xbrl.org/2006/ref-2006-02-27.xsd", ne, sc);
          }
					
					try {
						// retrieve all the schemaLocations from to the instance document
						// and load their schemas in the favor of Saxon
						// this does not ensure compatibility but will work for most of the
						// cases
						XPathCompiler xc = ne.newXPathCompiler();
						xc.declareNamespace("_rs__xsi", "http://www.w3.org/2001/XMLSchema-instance");

						// Each schemaLocation attribute is returned followed by its base URI, so
						// the sequence holds items in pairs; two such attributes give four items,
						// read two at a time by the loop below.
						XPathSelector xctop = xc.compile("for $i in //@_rs__xsi:schemaLocation return ($i,base-uri($i))").load();
						xctop.setContextItem(new XdmNode(node));

						XdmSequenceIterator xsi;

						XdmValue list = xctop.evaluate();
						xsi = list.iterator();

						// items come in pairs: the schemaLocation attribute and its base URI
						while (xsi.hasNext()) {
							XdmItem document_item = xsi.next();
							String schema_base = xsi.next().getStringValue();
							URI schemaBase = new URI(schema_base);

							String stringValue = document_item.getStringValue();
							// schemaLocation holds namespace and location tokens in pairs. When
							// the namespace is already available, only its location token is
							// skipped; otherwise the location is resolved against the base URI and
							// fetched from the static source table or, failing that, through the
							// URI resolver. An odd token count makes nextToken throw
							// NoSuchElementException.
							StringTokenizer st = new StringTokenizer(stringValue);
							while (st.hasMoreTokens()) {
								String nextUri = st.nextToken();
								if (cf.isSchemaAvailable(nextUri)) {
									// namespace
									st.nextToken();

								} else {
									URI uri = schemaBase.resolve(st.nextToken());
									
									// get the source from static table
									// in case it was previously loaded
									Source schemaSource = XBRL.getDocumentSource(uri);
									
									if (schemaSource == null) {
										// grab the remote source
										schemaSource = cf.getURIResolver().resolve(uri.toString(), null);
                  }
									
									sc.addSchemaSource(schemaSource);
								}
							}
						}

						// Compiles the collected sources together with the initial schemas, so the
						// following schema-element test can see elements and substitution groups
						// declared by the document's own schemas.
						sc.compile();

						// in XBRL, all the namespace found in the schemaLocation are
						// automatically "Used on" the DTS
						Set<?> imports = cf.getImportedNamespaces();
						Set<?> supers = cf.getSuperSchema().getTargetNamespaces();

						Iterator<?> iter = imports.iterator();
						while (iter.hasNext()) {
							String ns = (String) iter.next();
							
							// is this namespace a target namespace 
							if (supers.contains(ns)) {
								cf.setNamespaceStatus(ns, 4);
							}
						}
						
					} catch (SchemaException e) {
						throw new RuntimeException("Internal error compiling schemas loaded into the configuration object ", e);
						
					} catch (URISyntaxException e) {
						throw new RuntimeException("Internal error compiling schemas loaded into the configuration object ", e);
						
					} catch (TransformerException e) {
						throw new RuntimeException("Internal error compiling schemas loaded into the configuration object ", e);
						
					} catch (SaxonApiException e) {
						throw new RuntimeException("Internal error compiling schemas loaded into the configuration object ", e);
					}

					// XBRL schema should be declared with explicit strict mode
					cf.setSchemaValidationMode(Validation.STRICT);

					// The XPath runs with the document node as context, so the expression selects
					// a root element declared as xl:extended or as a member of its substitution
					// group; a non-empty result makes the element supported.
					XdmNode doc = ne.newDocumentBuilder().build(
							new XdmNode(node).asSource());
					XPathCompiler xc = ne.newXPathCompiler();

					xc.importSchemaNamespace("http://www.xbrl.org/2003/XLink");

					// setting the namespace resolver to XBRL
					((IndependentContext)xc.getUnderlyingStaticContext()).setNamespaceResolver(new XBRLNamespaceContext());
					XPathSelector xs = xc
							.compile(
									"schema-element(_rs__xl:extended)")
							.load();
					xs.setContextItem(doc);
					supported = xs.effectiveBooleanValue();
				}
			
				// An unsupported element yields null. A supported one first makes the container
				// load its extra schemas and is then wrapped as an OtherLinkbase.
				if (!supported) {
					return null;
				}

				document.getContainer().loadExtraSchemas();
				return new OtherLinkbase((XMLFragment) node);

			} catch (XBRLSchemaException e) {
				throw new XBRLInternalErrorException(e);

			} catch (SaxonApiException e) {
				throw new XBRLInternalErrorException(e);
			}
		}

		// Reached only for a known link type whose node is not an XMLFragment.
		return null;
	}

	/**
	 * Read resources.
	 */
	protected void readResources() {
		// Runs only while resources is null. Each xlink:type='resource' child is turned into a
		// resource object by container.cacheResource and its id is registered with the parent
		// document. This method never assigns the map itself; getResources and
		// getNumberOfResources supply an empty map if it is still null afterwards.
		if (resources == null) {

			String xPath = "*[@_rs__xlink:type='resource']";

			XdmValue nodes = getXPath().evaluateList(xPath);
			XdmSequenceIterator xsi = nodes.iterator();

			DTSContainer container = getContainer();
			boolean noResource = true;
			while (xsi.hasNext()) {
				noResource = false;
				
				// A stop request ends reading part way, leaving whatever resources were cached up
				// to that point.
				if (getContainer().shouldStop()) {
					return;
				}

				NodeInfo object = ((XdmNode) xsi.next()).getUnderlyingNode();

				XBRLResource resource = container.cacheResource(this, object,
						getResourceClass(object));
				getParentDocument().addIdOfElement(resource);
			}

			// With no resource children found by the XPath, every base set of the DTS base is
			// scanned, and each relationship endpoint whose parent is this very link object is
			// cached as a resource. The cost grows with the size of all base sets.
			if (noResource) {
				DTSBase dtsBase = getDTSBase();
				if (dtsBase != null) {
					for (Integer baseset : GeneralIterable.asIterator(dtsBase.getBaseSetArcroleCodes())) {
						for (XBRLRelationship relation : dtsBase.getBaseSet(baseset)) {
							XMLFragment from = relation.getFrom();
							
							if (from.getParent() == this) {
								XBRLResource resource = container.cacheResource(this, from, getResourceClass(from));
								getParentDocument().addIdOfElement(resource);
							}
							
							XMLFragment to = relation.getTo();
							
							if (to.getParent() == this) {
								XBRLResource resource = container.cacheResource(this, to, getResourceClass(to));
								getParentDocument().addIdOfElement(resource);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the resource class.
	 * 
	 * @param object
	 *          the object
	 * 
	 * @return the resource class
	 */
	abstract public Class<? extends XBRLResource> getResourceClass(
			NodeInfo object);

	/**
	 * Discover dts.
	 * 
	 * @param parent
	 *          the parent
	 * 
	 * @throws DTSDiscoveryException
	 *           the dTS discovery exception
	 * @throws LicenseVerificationException 
	 * @see com.elbeno.xbrl.om.XBRLDTSDocument#discoverDTS(com.elbeno.xbrl.om.XBRLDTSDocument)
	 */
	public void discoverDTS(final XBRLDTSDocument parent) throws DTSDiscoveryException, LicenseVerificationException {
		// Skips links already processed and stops on request. Otherwise each locator child is
		// wrapped as an XBRLLocator if needed and its href document is loaded. Standard locators
		// that reach an XBRL document link the two documents both ways and continue discovery in
		// the target unless it is an instance. Non-standard locators and null targets add nothing.
		if (getContainer().isDocumentInDTSAndProcess(this)) {
			return;
		}

		if (getContainer().shouldStop()) {
			return;
		}

		if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			getContainer().log.log(Level.DEBUG, "Processing extended link " + XMLTools.qnameToString2(getLinkbaseType()) + " " + getRole() + " for DTS discovery");
		}

		String roleOnLinkXPath = getXPathToRoot() + "/*[@_rs__xlink:type=\"locator\"]";
		XdmValue nodes = getXPath().evaluateList(roleOnLinkXPath);
		XdmSequenceIterator xsi = nodes.iterator();
		while (xsi.hasNext()) {
			XBRLLocator locator;
			NodeInfo object = ((XdmNode) xsi.next()).getUnderlyingNode();

			if (object instanceof XBRLLocator) {
				locator = (XBRLLocator) object;

			} else {
				locator = new XBRLLocator(this, (XMLFragment) object);
			}

			XMLDocumentURI docNode = null;
			try {
				docNode = locator.getHRefDocument();

			} catch (XBRLValidationException e) {
				// License and discovery failures hidden inside a validation exception are
				// unwrapped and rethrown as they are; any other cause becomes discovery error code
				// 10 carrying the container document URI and the root's base, or "(null)" when
				// unknown.
				if (e.getCause() instanceof DTSDiscoveryException) {
					throw (DTSDiscoveryException) e.getCause();
				
				} else if (e.getCause() instanceof LicenseVerificationException) {
					throw (LicenseVerificationException) e.getCause();
				}
				
				String cdu, inDoc;
				cdu = getParentXBRL() == null ? "(null)" : 
					getContainerDocumentURI() == null ? "(null)" : getContainerDocumentURI().toString();
				inDoc = getParentXBRL() == null ? "(null)" : 
					getParentXBRL() == null ? Messages.getString("DTSDiscovery.A") : 
					getParentXBRL().getBase().toString();

				throw new DTSDiscoveryException(10, 
						cdu, inDoc, e.getClass().getCanonicalName(), e.getMessage());
			}

			if (docNode != null) {
				// A footnote link may point into an instance only when the instance is the
				// document containing this link, compared with URI fragments removed.
				if ((docNode instanceof XBRLInstance)
						&& (this instanceof FootnoteLinkbase)
						&& (!(URITools.removeFragment(docNode.getDocumentURI())
								.equals(URITools.removeFragment(getContainerDocumentURI()))))) {
					throw new DTSDiscoveryException(4, this.getDTSKey(), locator.getHRef());
				}
				
				if (locator.isStandardLoc()) {
					if (docNode instanceof XBRLDocument) {
						getParentDocument().addChild(docNode);
						((XBRLDocument) docNode).addParent(getParentDocument());
						
						if (!(docNode instanceof XBRLInstance)) {
							((XBRLDocument) docNode).discoverDTS(this);
						}
						
						continue;

					}
					// A standard locator whose target is not an XBRL document fails discovery.
					throw new DTSDiscoveryException(1, locator.getHRef().toString());
				}
			}
		}
	}

	/**
	 * Gets the static linkbase type.
	 * 
	 * @return the static linkbase type
	 */
	abstract public QName getStaticLinkbaseType();

	/**
	 * Gets the extended link type name.
	 * 
	 * @return the extended link type name
	 */
	abstract public String getExtendedLinkTypeName();

	/**
	 * Gets the linkbase type.
	 * 
	 * @return the linkbase type
	 */
	public QName getLinkbaseType() {
		// An element without a node name takes the subclass's static linkbase type and stores it,
		// so later calls return the stored name.
		QName name = getNodeName();
		if (name == null) {
			name = getStaticLinkbaseType();
			setNodeName(name);
		}

		return name;
	}

	/**
	 * Gets the documentation.
	 * 
	 * @return the documentation
	 * 
	 * @see com.elbeno.xbrl.om.XBRLAllowsDocumentation#getDocumentation()
	 */
	public Iterator<XBRLDocumentation> getDocumentation() {
		// The list is created before the documentation children are read, and
		// XBRLDocumentation.make is called for each of them. The returned objects are not added
		// here; the list grows only through addDocumentation.
		if (documentation == null) {
			documentation = new LinkedList<XBRLDocumentation>();

			XdmValue nodes = getXPath().evaluateList("./link:documentation");
			XdmSequenceIterator xsi = nodes.iterator();
			while (xsi.hasNext()) {
				NodeInfo object = ((XdmNode) xsi.next()).getUnderlyingNode();
				XBRLDocumentation.make(this, (XMLFragment) object);
			}
		}

		if (documentation == null) {
			documentation = new LinkedList<XBRLDocumentation>();
		}

		return documentation.iterator();
	}

	public void addDocumentation(XBRLDocumentation documentation) {
		// Forces the lazy read first; adding to a null list by creating it directly would mark the
		// documentation as read and skip the XML children on later calls.
		if (this.documentation == null) {
			getDocumentation();
		}
		
		this.documentation.add(documentation);
	}
	
	public void removeDocumentation(XBRLDocumentation documentation) {
		// Does nothing when documentation has never been read.
		if (this.documentation != null) {
			this.documentation.remove(documentation);
		}
	}

	/**
	 * Gets the attributes.
	 * 
	 * @return the attributes
	 * 
	 * @see com.elbeno.xbrl.om.XBRLElement#getAttributes()
	 */
	public Iterator<XBRLAttribute> getAttributes() {

		// Keeps only attributes in the XML namespace: shouldBeSkiped returns true for everything
		// else, so xml:lang passes while xlink:role and attributes with no namespace are hidden.
		return new AttributeFilter(super.getAttributes(), null) {
			public boolean shouldBeSkiped(final XBRLAttribute attribute) {
				if (!XMLConstants.XML_NS_URI.equals(attribute.getNodeName()
						.getNamespaceURI())) {
					return true;
				}

				return false;
			}
		};
	}

	/**
	 * Gives the parent document URI as text, or "(null)" when there is no document or no URI, for
	 * use in error messages.
	 */
	private String getDocumentURIForError() {
		final URI uri;
		XBRLDocument doc = getParentDocument();
		if (doc == null) {
			uri = null;
		
		} else {
			uri = doc.getDocumentURI();
		}
		
		if (uri == null) {
			return "(null)";
		
		} else {
			return uri.toString();
		}
	}

	/**
	 * Gets the role type.
	 * 
	 * @return the role type
	 */
	public XBRLRoleType getRoleType() {
		// Fast path: a cached role code that the container still knows. Otherwise the role URI is
		// tried as a static role, then resolved through roleRef for standard links (and generic
		// links when the container property requires it), or through the container's role types
		// for other links, creating one if none exists. Validation failures come back as
		// XBRLRuntimeException, so callers such as getDTSBase and getFriendlyName can throw it.
		DTSContainer container = getContainer();
		if (container == null) {
			return null;
		}

		try {
			XBRLRoleType type = roleType == null ? null : container
			    .getRoleType(roleType);

			if (roleType == null || type == null) {

				// the roleType might not be defined in this document
				// but could be defined in another one
				String role = getRole();
				
				// static role does not need roleRef declaration
				type = container.getStaticRoleTypeByURI(role);

				if (type == null) {
					QName ltype = getLinkbaseType();

					if (CalculationLinkbase.lbType.equals(ltype)
							|| LabelLinkbase.lbType.equals(ltype)
							|| DefinitionLinkbase.lbType.equals(ltype)
							|| ReferenceLinkbase.lbType.equals(ltype)
							|| PresentationLinkbase.lbType.equals(ltype)
							|| FootnoteLinkbase.lbType.equals(ltype)
							|| (GenericLinkbase.lbType.equals(ltype)
									&& Boolean.parseBoolean(
											container.getProperties().getProperty(
											    "http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef")))) {

						// throw an error of a ROLE type is not found for a
						// standard linkbase
						Object refType = null;
						// The roleRef is looked up on the linkbase root when the parent is one,
						// otherwise on the parent document; a second attempt uses the URI-encoded
						// role text.
						XMLFragment root = getParentXBRL();
						if (root instanceof XBRLLinkbaseRootNode) {

							refType = ((XBRLLinkbaseRootNode) root).getRoleRef(role);

						} else {

							refType = getParentDocument().getRoleRef(role);
						}

						if (refType == null) {
							// if not, try to encode the string
							if (root instanceof XBRLLinkbaseRootNode) {
								refType = ((XBRLLinkbaseRootNode) root).getRoleRef(URITools.encodeUri(role));

							} else {
								refType = getParentDocument().getRoleRef(URITools.encodeUri(role));
							}
							
						}

						XBRLRoleRef roleRef = (XBRLRoleRef) refType;

						type = roleRef == null ? null : roleRef.getRoleType();
						if (type == null) {
							// No roleRef or no role type behind it raises unresolvable code 2.
							throw new XBRLValidationExceptionRoleTypeUnresolvable(
							    2,
							    role,
							    getDocumentURIForError());
						}

						// The role type found must be the same object the roleRef points to;
						// otherwise code 3 reports both documents and the role type id.
						if (!type.equals(roleRef.getReference())) {
							String code = type.getId();
							throw new XBRLValidationExceptionRoleTypeUnresolvable(
							    3,
							    role, type.getContainerDocumentURI().toString(),
							    getDocumentURIForError(),
							    getNodeName().toString(), code);
						}

						// The role type must declare this element QName in its usedOn list.
						if (!type.isUsedOn(ltype)) {
							throw new XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(
							    getDocumentURIForError(), role, getNodeName().toString());
						}

					} else {

						// for other than standard linkbase
						List<XBRLRoleType> roles = container.getRoleType(role);
						// When several role types share the URI, the first one in the container's
						// list is used; when none exists, a new one is created and added so later
						// lookups find it.
						if (!roles.isEmpty()) {
							type = roles.get(0);

						} else {
							type = new XBRLRoleType(container, true);
							type.setRoleAndArcroleURI(role);
							container.addRoleType(type);
						}
					}
				}

				// Whatever path found the type, its use by this link is recorded and the code
				// cached, so the next call takes the fast path.
				type.addUse(this);
				roleType = type.getCode();
			}

			return type;

		} catch (XBRLValidationException e) {
			// hopefully we should'nt come here
			throw new XBRLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Sets the role type.
	 * 
	 * @param type
	 *          the new role type
	 */
	public void setRoleType(final XBRLRoleType type) {
		// Does nothing when the code is unchanged. Otherwise it releases the old use, stores the
		// new code, writes xlink:role, records the new use, and adds this link's key to the base
		// for the new type and role when the container has one.
		if ((type != null && type.getCode().equals(roleType))
				|| (type == null && roleType == null)) {
			return;
		}

		if (roleType != null) {
			XBRLRoleType tmp = getRoleType();
			tmp.delUse(this);
		}

		roleType = type == null ? null : type.getCode();

		try {
			if (type != null) {
				// Calls the superclass setRole, because this class's own setRole override would
				// look the role up again and call setRoleType recursively.
				super.setRole(type.getRoleAndArcroleURI());
				type.addUse(this);
				
			} else {
				super.setRole(null);
			}

		} catch (XBRLValidationException e) {// hopefully we should'nt come here
			throw new XBRLRuntimeException(e.getMessage(), e);
		}

		DTSContainer container = getContainer();
		QName ltype = getLinkbaseType();

		DTSBase base = container.getBase(ltype, roleType);
		if (base != null) {
			base.addExtendedLink(this.getDTSKey());
		}
	}

  /**
   * Stores the code only: no use tracking, no xlink:role update and no base change, so the caller
   * must keep these consistent.
   */
  public void setRoleTypeCode(int resolvedRole) {
    roleType = resolvedRole;
  }

	/**
	 * Sets the role.
	 * 
	 * @param role
	 *          the new role
	 * 
	 * @see com.elbeno.xbrl.om.XLinkElement#setRole(java.lang.String)
	 */
	public void setRole(final String role) {
		// Picks the first container role type with this URI. A URI unknown to the container clears
		// the role type and the xlink:role attribute instead of storing the text.
		if (!getContainer().getRoleType(role).isEmpty()) {
			setRoleType(getContainer().getRoleType(role).get(0));

		} else {
			setRoleType(null);
		}
	}

	/**
	 * Sets the locators by label.
	 * 
	 * @param cacheLocators
	 *          the locators by label
	 */
	public void setLocatorsByLabel(
			final HashMap<String, List<XBRLLocator>> cacheLocators) {
		// Installs the caller's map as the cache itself, without copying; later changes on either
		// side are shared.
		this.cacheLocators = cacheLocators;
	}

	/**
	 * Sets the resources cache.
	 * 
	 * @param cacheResources
	 *          the resources cache
	 */
	public void setResourcesCache(
			final HashMap<String, List<XBRLResource>> cacheResources) {
		this.cacheResources = cacheResources;
	}

	/**
	 * Sets the relationships by arcrole.
	 * 
	 * @param relationshipsByArcrole
	 *          the relationships by arcrole
	 */
	public void setRelationshipsByArcrole(
			final Map<String, List<XBRLArc>> relationshipsByArcrole) {
		this.relationshipsByArcrole = relationshipsByArcrole;
	}

	/**
	 * Resolves the arcrole code to its URI and hands out the arc list for it only once: the entry
	 * is removed, and the whole map becomes null once empty. For example, with arcroles A and B
	 * stored, a call for A returns its list, and a second call for A returns an empty list.
	 */
	public List<XBRLArc> getArcsByArcrole(final Integer code) {
		if (relationshipsByArcrole == null)
			return new EmptyList<XBRLArc>();

		XBRLArcroleType type = getContainer().getArcroleType(code);
		if (type == null)
			return new EmptyList<XBRLArc>();

		List<XBRLArc> l = relationshipsByArcrole.get(type.getRoleAndArcroleURI());
		if (l == null)
			return new EmptyList<XBRLArc>();

		List<XBRLArc> ret = l;
		relationshipsByArcrole.remove(type.getRoleAndArcroleURI());

		if (relationshipsByArcrole.size() == 0) {
			relationshipsByArcrole = null;
		}

		return ret;
	}

	/**
	 * Sets the resources.
	 * 
	 * @param resources
	 *          the resources
	 */
	public void setResources(final LinkedHashMap<Integer, XBRLResource> resources) {
		// Replaces the resource map wholesale; a null value makes the next accessor read resources
		// from the XML again.
		this.resources = resources;
	}

	/**
	 * @throws XBRLInconsistentDTSException 
	 */
	public boolean addRelationship(final XBRLRelationship relation) throws XBRLInconsistentDTSException {
		// validate only once the container has reached the infoset status
		boolean validation = getContainer().getStatus().ordinal() >= DTSContainer.Status.INFOSET.ordinal();

		return addRelationship(relation, validation);
	}

	/**
	 * @throws XBRLInconsistentDTSException 
	 */
	boolean addRelationship(final XBRLRelationship relation, final boolean validate) throws XBRLInconsistentDTSException {
		// With validation on, any problem found by the subclass check is thrown by throwExceptions
		// and becomes inconsistent-DTS error code 6 naming the relationship and this link.
		try {
	    if (validate) {
	    	validateNewRelationship(relation).throwExceptions();
	    }

	    return internalAddRelationship(relation);

		} catch (XBRLValidationException e) {
			throw new XBRLInconsistentDTSException(6, e, new Object[] {relation.toString(), getFriendlyName()});
		}
	}

	/**
	 * @throws XBRLValidationException
	 */
	private boolean internalAddRelationship(final XBRLRelationship relation) throws XBRLValidationException {
		// The relationship is counted only if the DTS base accepts it; a rejected one returns
		// false and leaves the counts unchanged. For an arcrole code C, the first arc stores 1
		// under C and the second stores 2.
		DTSBase dtsBase = getDTSBase();
		
		boolean ret = dtsBase.addRelationship(relation);
		if (!ret)
			return false;

		if (arcroles == null) {
			arcroles = new HashMap<Integer, Integer>();
		}

		Integer code = relation.getArcroleTypeCode();

		Integer nb;
		Integer count = arcroles.get(code);
		if (count == null) {
			nb = new Integer(1);

		} else {
			nb = count + 1;
		}

		arcroles.put(code, nb);
		return true;
	}

	/**
	 * Same counting as internalAddRelationship, but the code comes from the arc's arcrole URI
	 * through the container, and nothing is added to the DTS base.
	 */
	void accountArcForArcroleUses(final XBRLArc arc) {
		if (arcroles == null) {
			arcroles = new HashMap<Integer, Integer>();
		}

		Integer code = getContainer().getArcroleCode(arc.getArcrole());

		Integer nb;
		Integer count = arcroles.get(code);
		if (count == null) {
			nb = new Integer(1);

		} else {
			nb = count + 1;
		}

		arcroles.put(code, nb);
	}

	/**
	 * Subclasses decide which relationships may be added to their link type; addRelationship runs
	 * this only once the container has reached INFOSET status or later.
	 */
	abstract protected XBRLValidationReport validateNewRelationship(
    final XBRLRelationship relation);

	public abstract boolean isStandardExtendedLink();

	/**
	 * @throws XBRLInconsistentDTSException 
	 */
	public boolean removeRelationship(final XBRLRelationship relation) throws XBRLInconsistentDTSException {
		// With no DTS base the relationship counts as removed. Otherwise the count for its arcrole
		// goes down by one and the entry is dropped at zero; an arcrole lookup failure becomes
		// inconsistent-DTS error code 5.
		DTSBase dtsBase = getDTSBase();
    if (dtsBase == null) {
      return true;
    }
		
		boolean ret = dtsBase.removeRelationship(relation);
		
		if (arcroles != null && ret) {

			Integer arcroleIndex = relation.getArcroleTypeCode();
			Integer count;

			try {
				count = arcroles.get(arcroleIndex);
				if (count != null) {

					count = count - 1;
					if (count == 0) {
						arcroles.remove(arcroleIndex);
						
					} else {
						arcroles.put(arcroleIndex, count);
					}
				}
				
			} catch (XBRLRuntimeException e) {
				throw new XBRLInconsistentDTSException(5, e, new Object[] {relation.getFriendlyName(), getFriendlyName()});
      }
		}

		// The whole locator lists under both endpoint labels are dropped, not just the locators of
		// this arc, and the cache becomes null once empty so it is rebuilt from the XML on next
		// use.
		if (ret && cacheLocators != null) {

			String from = relation.getFromTxt();
			String to = relation.getToTxt();

			cacheLocators.remove(from);
			cacheLocators.remove(to);

			if (cacheLocators.size() == 0) {
				cacheLocators = null;
			}
		}

		return ret;
	}

	/**
	 * Gets the friendly name.
	 * 
	 * @return the friendly name
	 * 
	 * @see com.elbeno.xbrl.om.XBRLElement#getFriendlyName()
	 */
	public String getFriendlyName() {
		// Formats the message template with this element's XPointer, linkbase QName and role URI;
		// it calls getRoleType, so it can trigger role resolution.
		return String.format(Messages.
				getString("XBRLExtendedLink.0"), getXPointerXPath2Scheme(),
				XMLTools.qnameToString3(getLinkbaseType()),
				getRoleType().getRoleAndArcroleURI().toString());
	}

	/**
	 * Gets the arcroles.
	 * 
	 * @return the arcroles
	 */
	public Iterator<XBRLArcroleType> getArcroles() {
		// Reads arcroles from the XML on first use. The iterator walks a copied list of arcrole
		// codes, so count changes during iteration do not disturb it, and remove() removes from
		// that copy only, never from the map.
		checkCreateArcroles();

		return new Iterator<XBRLArcroleType>() {

			Iterator<Integer> iter = arcroles == null ? new EmptyIterator<Integer>()
			    : new LinkedList<Integer>(arcroles.keySet()).iterator();

			public boolean hasNext() {
				return iter.hasNext();
			}
			
			public XBRLArcroleType next() {
				return getContainer()
						.getArcroleType(iter.next());
			}

			public void remove() {
				iter.remove();
			}
		};
	}

	/**
	 * Sets the count of arcroles.
	 * 
	 * @param arcroles
	 *          the count of arcroles
	 */
	public void setArcrolesMapCount(final Map<Integer, Integer> arcroles) {
		// Replaces the arcrole count map; a null value makes the next getArcroles read arcroles
		// from the XML again.
		this.arcroles = arcroles;
	}

	/**
	 * Gets the arcrole type.
	 * 
	 * @param role
	 *          the role
	 * 
	 * @return the arcrole type
	 */
	public XBRLArcroleType getArcroleType(final String role) {
		// Searches linearly through this link's arcroles, which may trigger the XML read, and
		// returns null for a null role or when no URI matches.
		if (role == null) {
			return null;
		}
		
		for (XBRLArcroleType type : GeneralIterable.asIterator(getArcroles())) {
			if (role.equals(type.getRoleAndArcroleURI())) {
				return type;
			}
		}

		return null;
	}

	/**
	 * The empty map is created before reading so the reader can fill it. A failed read leaves the
	 * partly filled map in place, so later calls do not read again, and the failure is rethrown
	 * unchecked.
	 */
	private void checkCreateArcroles() {
		if (arcroles == null) {
			arcroles = new HashMap<Integer, Integer>();
			
			try {
				readArcrolesFromNodeInfo();
				
			} catch (XBRLValidationException e) {
				throw new XBRLRuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Read arcroles from node info.
	 * 
	 * @throws XBRLValidationException
	 */
	private void readArcrolesFromNodeInfo() throws XBRLValidationException {

		// Gets all the distinct arcroles used on the arcs under the ELR
		
		String xPath = "distinct-values(schema-element(_rs__xl:arc)/@_rs__xlink:arcrole)";
		// Each distinct arcrole is stored with count 0 as a presence marker. Static arcroles need
		// no arcroleRef. Others must be declared through an arcroleRef on the parent root whose
		// href resolves to a taxonomy defining them. When no arcroleRef exists, standard links
		// fail and other links get a new arcrole type registered in the container.
		XdmValue nodes = getXPath().evaluateList(xPath);
		XdmSequenceIterator xsiArcroles = nodes.iterator();

		while (xsiArcroles.hasNext()) {
			String role = xsiArcroles.next().getStringValue();

			XBRLArcroleType type = getContainer().getStaticArcroleTypeByURI(role);
			if (type != null) {
				arcroles.put(type.getCode(), 0);
				continue;
			}

			// The arcrole URI is placed inside a string literal of the query, and the href is
			// resolved against the arcroleRef's own base URI.
			xPath = String
			    .format(
							"for $i in _rs__link:arcroleRef[@arcroleURI=_rs__xs:anyURI(\"%s\")] return resolve-uri($i/@_rs__xlink:href,base-uri($i))",
							role);

			// this query may return null instead of an empty sequence,
			// so we use a method that returns true if an object is null OR
			// XdmEmptySequence
			XdmValue arcroleRef = getParentXBRL().getXPath().evaluateList(xPath);
			if (!XMLTools.isNullOrEmpty(arcroleRef)) {
				// When several arcroleRefs match, only the first resolved href is used.
				String stringValue = arcroleRef.itemAt(0).getStringValue();

				URI candidateURI;
				try {
					candidateURI = new URI(stringValue);
					
				} catch (URISyntaxException e) {
					URI base = getContainerDocumentURI();
					if (base == null) {
						base = URI.create("");
		      }
					
					throw new XBRLValidationExceptionEncapsulateURISyntaxException(e, base.toString(), stringValue);
				} 

				XMLDocumentURI doc;
				try {
					// The referenced document is obtained through XBRLDocument.createDocument with
					// this link's parent document passed along; discovery and license failures are
					// rewrapped as validation exceptions.
					doc = XBRLDocument.createDocument(getContainer(), candidateURI,
					    null, true, getParentDocument());
					
				} catch (DTSDiscoveryException e) {
					throw new XBRLValidationExceptionEncapsulateDTSDiscoveryException(e);
				} catch (LicenseVerificationException e) {
					throw new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, stringValue);
				}

				if (doc instanceof XBRLTaxonomy) {
					((XBRLTaxonomy) doc).readInfoset();

					XBRLArcroleType r = ((XBRLTaxonomy) doc)
							.getArcroleTypeByURI(role);
					if (r == null) {
						throw new XBRLValidationExceptionInvalidUseOfArcrole("ArcroleType definition " + role + " not found in the referenced schema " + stringValue);
					}

					arcroles.put(r.getCode(), 0);

				} else
					throw new XBRLValidationExceptionInvalidUseOfArcrole("arcroleRef points to unknown file type");

			} else {
				QName ltype = getLinkbaseType();
				if (DTSContainer.isStandardExtendedLink(ltype)
						|| (GenericLinkbase.lbType.equals(ltype)
								&& Boolean.parseBoolean(
										getContainer().getProperties().getProperty(
										    "http://www.reportingstandard.com/properties/generic-linkbase/require-roleRef-arcroleRef")))) {
					throw new XBRLValidationExceptionInvalidUseOfArcrole("The arcroleURI " + role + " is used on " + getNodeName().toString() + " but declaration of the arcroleType cannot be found via arcroleRef. XPath is " + getXPathToRoot());
				}

				type = new XBRLArcroleType(getContainer(), true);
				type.setRoleAndArcroleURI(role);

				Integer code = getContainer().addArcroleType(type);
				arcroles.put(code, 0);
			}
		}
	}

	/**
	 * Gets the relationships.
	 * 
	 * @return the relationships
	 */
	public Iterator<XBRLRelationship> getRelationships() {
		// Loads resources first when they have not been read, then returns a look-ahead iterator
		// over this link's relationships in the DTS base.
		if (resources == null) {
			readResources();
		}

		return new RelationshipsIterator();
	}

	abstract public Collection<QName> getStandardResourceNodeNames();

	abstract public Collection<String> getStandardDefinedRolesOnResources();

	/**
	 * Validate extended link XBRL21 processor.
	 * 
	 * @return the xBRL validation report
	 */
	protected XBRLValidationReport
	validateExtendedLink(final XBRLCoreProcessor processor) {
		// The checks run in order: the role type's own rules and its usedOn list for standard
		// links; reading resources, whose runtime failures are added to the report instead of
		// aborting; each resource; locators for standard links only; and last, the subclass checks
		// on the link and its relationships.
		if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			StringBuilder sb = new StringBuilder();
			String r;

			sb.append("Validating ELR ");
			sb.append(XMLTools.qnameToString2(getLinkbaseType()));
			r = getRole();
			if (r != null) {
				sb.append(" role=" + r);
			}

			getContainer().log.log(Level.DEBUG, sb.toString());
		}

		XBRLValidationReport validationReport = new XBRLValidationReport(getContainer());
		if (isStandardExtendedLink()) {
			XBRLRoleType roleType = getRoleType();

			if (roleType != null) {
				// apply first standard rules on the roleType
				validationReport.merge(roleType.validate(processor));

				// apply on standard extended links
				if (!standard_role_URI.equals(roleType.getRoleAndArcroleURI())) {
					// all extended link must be visible in the roleType
					QName name = getNodeName();
					boolean ok = false;

					// The element QName must appear among the role type's usedOn entries; the
					// first match ends the search.
					for (XBRLUsedOn e : GeneralIterable.asIterator(roleType.getUsedOn())) {
						if (e.getQName().equals(name)) {
							ok = true;
							break;
						}
					}

					if (!ok) {
						validationReport.addException(new XBRLValidationExceptionRoleTypeUsedOnUndeclaredElement(getContainerDocumentURI().toString(), roleType.getRoleAndArcroleURI(), XMLTools.qnameToString(name)));
					}
				}
			}
		}

		try {
			// may need to read the resources in case the extended link
			// does not have any resource but a locator points to an
			// extended link with resources

			readResources();
			
		} catch (XBRLRuntimeException e) {
			validationReport.addException(e.getValidationException());
		}
		
		for (Iterator<XBRLResource> iter1 = getResources(); iter1.hasNext();) {
			validationReport.merge(iter1.next().validate(processor));
		}

		if (isStandardExtendedLink()) {
			for (XBRLLocator locator : GeneralIterable.asIterator(getLocators())) {
				validationReport.merge(locator.validate(processor));
			}
		}

		validationReport.merge(extendedLinkAndRelationshipsValidation(processor));

		if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			StringBuilder sb = new StringBuilder();
			String r;
			sb.append("End of XBRL 2.1 validation. Extended Link: ");
			sb.append(XMLTools.qnameToString2(getLinkbaseType()));
			r = getRole();
			if (r != null) {
				sb.append(" role=" + r);
			}

			getContainer().log.log(Level.DEBUG, sb.toString());
		}

		return validationReport;
	}

	/**
	 * Validate extended link EFM processor.
	 * 
	 * @return the xBRL validation report
	 */
	protected XBRLValidationReport
	validateExtendedLinkEFM(final EFMProcessor processor) {
		// Validates every locator, reports a missing role type as an EFM error, then validates
		// every resource. getRoleType may still throw XBRLRuntimeException here.
		XBRLValidationReport validationReport = new XBRLValidationReport(processor.getContainer());
		for (XBRLLocator locator : GeneralIterable.asIterator(getLocators())) {
			validationReport.merge(locator.validate(processor));
		}

		if (getRoleType() == null) {
			// TODO-else xlink:role, xlink:arcrole, or xlink:from or xlink:to may have a typo 
			validationReport.addException(new EFMRoleTypeMissing(this));
		}

		for (XBRLResource resource : GeneralIterable.asIterator(getResources())) {
			validationReport.merge(resource.validate(processor));
		}

		return validationReport;
	}

	/**
	 * Validate extended link xbrl table processor.
	 * 
	 * @return the xBRL validation report
	 */
	protected XBRLValidationReport
	validateTableProcessor(final XBRLTableProcessor processor) {
		// Table validation covers only the relationships of this link, each one validated on its
		// own.
		XBRLValidationReport validationReport = new XBRLValidationReport(processor.getContainer());

		for (XBRLRelationship relationship : GeneralIterable.asIterator(getRelationships())) {
			validationReport.merge(relationship.validate(processor));
		}

		return validationReport;
	}

	/**
	 * Extended link and relationships validation.
	 * 
	 * @return the xBRL validation report
	 */
	abstract protected XBRLValidationReport extendedLinkAndRelationshipsValidation(
	    final XBRLCoreProcessor processor);

	/**
	 * @throws XBRLSerializationException
	 * @see XBRLElement#generateNode()
	 */
	@SuppressWarnings("null")
  public XBRLExtendedLink generateNode()
			throws XBRLSerializationException {

		// Rebuilds the children: documentation first, then for each relationship its endpoints
		// (written once each, resources inline or through locators) and the arc itself, and
		// finally any resources that no arc used. Arcs whose from/to label pair clashes get new
		// endpoint labels, and true duplicates are skipped.
		super.generateNode();

		resetElements();

		for (XBRLDocumentation ed : GeneralIterable.asIterator(getDocumentation())) {
			addChild(ed.generateNode());
		}

		// we must keep some track of the relationships already created
		// we may consider avoiding duplicates as far as possible
		// but some linkbase may contain some duplicates
		// and it may be illegal to have some duplicates after serialization
		HashMap<ClsArcInfo, XBRLRelationship> relations = new HashMap<ClsArcInfo, XBRLRelationship>();

		// endpoints maps each endpoint fragment to its current label. The local resources map
		// (which hides the field) marks resources already written in this pass, and labelsUsed
		// records the last relationship seen with each label.
		Map<XMLFragment, String> endpoints = new HashMap<XMLFragment, String>();
		Map<XMLFragment, String> resources = new HashMap<XMLFragment, String>();

		HashMap<String, XBRLRelationship> labelsUsed = new HashMap<String, XBRLRelationship>();
		try {

			Iterator<XBRLRelationship> iter2;
			try {
				iter2 = getRelationships();
			} catch (XBRLRuntimeException e) {
				throw new XBRLSerializationException("getRelationships raised an XBRLValidationException", e);
			}

			// we generate more relationships than in the extended link
			// collection, to add relationships generated via substitution groups
			while (iter2.hasNext()) {
				XBRLRelationship relationship = iter2.next();
				XMLFragment from = null;

				from = relationship.getFrom();
				
				String labelFrom;
				if (!endpoints.containsKey(from)) {
					labelFrom = buildEndPointAndStore(endpoints, resources,
							labelsUsed, from, relationship.getFromTxt(), relationship);

				} else {
					labelFrom = endpoints.get(from);
				}

				XMLFragment to = null;
				to = relationship.getTo();

				String labelTo;
				if (!(endpoints.containsKey(to))) {
					labelTo = buildEndPointAndStore(endpoints, resources,
							labelsUsed, to, relationship.getToTxt(), relationship);

				} else {
					labelTo = endpoints.get(to);
				}

				relationship.setFrom(labelFrom);
				relationship.setTo(labelTo);

				labelsUsed.put(labelFrom, relationship);
				labelsUsed.put(labelTo, relationship);

				ClsArcInfo arcInfo = new ClsArcInfo(relationship);
				boolean create = true;
				// A clash means an arc with the same from/to labels exists already. If it is
				// s_equal2 to this one, this arc is skipped. Otherwise a new label is tried for
				// the to end, then the from end; when neither changes, serialization fails. The
				// loop repeats until the pair is unique.
				while (relations.containsKey(arcInfo)) {

					// check if the arc is a duplication of what is already in the dts
					if ((relations.get(arcInfo)).s_equal2(relationship)) {
						create = false;
						break;
					}

					// try to build a new label for end to
					
					String newLabelTo = buildEndPointAndStore(endpoints, resources,
							labelsUsed, to, null, relationship);
					// A resource endpoint that is already written keeps its stored label, so for a
					// resource target the attempt falls through to the from side.
					if (newLabelTo.equals(labelTo)) {
						// try to build a new label for end from
						String newLabelFrom = buildEndPointAndStore(endpoints, resources,
								labelsUsed, from, null, relationship);
						if (newLabelFrom.equals(labelFrom)) {
							throw new XBRLSerializationException(
							    "Cannot find alternative values for xlink:from and xlink:to on an arc. Cannot avoid duplicate arcs. Serialization failed.");
						}
						relationship.setFrom(newLabelFrom);
						// The key object can be changed here because it is not in the map yet; it
						// is stored only after the loop ends.
						arcInfo.from = newLabelFrom;

						labelsUsed.remove(labelFrom);
						labelsUsed.put(newLabelFrom, relationship);

					} else {
						relationship.setTo(newLabelTo);
						arcInfo.to = newLabelTo;
						
						labelsUsed.remove(labelTo);
						labelsUsed.put(newLabelTo, relationship);
					}
				}

				if (create) {
					relations.put(arcInfo, relationship);
					addChild(relationship.generateNode());
				}
			}
			
			// write all ununsed resources
			for (XBRLResource e : GeneralIterable.asIterator(getResources())) {
				if (!(resources.containsKey(e))) {
					addChild(e.generateNode());
				}
			}

		} catch (URISyntaxException e) {
			throw new XBRLSerializationException(
			    "Cannot serialize relationships due to URI syntax errors", e);
			
		} catch (XBRLValidationException e) {
			throw new XBRLSerializationException(
			    "Cannot serialize relationships due to URI syntax errors", e);
		}

		return this;
	}

	/**
	 * @throws XBRLSerializationException 
	 * @throws URISyntaxException 
	 */
	private String buildEndPointAndStore(
			final Map<XMLFragment, String> endpoints,
			final Map<XMLFragment, String> resources,
			final HashMap<String, XBRLRelationship> labelsUsed,
			final XMLFragment from, final String txt,
			final XBRLRelationship relationship) throws XBRLSerializationException, URISyntaxException {

		// A resource of this link is written inline once and then keeps its label. A resource of
		// another link, or any non-resource endpoint, gets a generated locator; non-resources get
		// a new locator on every call, which is what makes relabelling possible. The chosen label
		// is stored in endpoints so later arcs reuse it.
		String endPointLabel = null;
		if (from instanceof XBRLResource) {
			XBRLResource resource = (XBRLResource) from;
			if (!resources.containsKey(from)) {

				if (resource.getParentXBRL() == this) {
					// resource belongs to this ELR so write it
					endPointLabel = checkUniqueLabel(txt, resource, labelsUsed, relationship);
					addChild(resource.generateNode());

				} else {
					// this resource must be written into another link
					endPointLabel = checkUniqueLabel(txt, resource.generateLocatorToNode(this),
							labelsUsed, relationship);
				}

				resources.put(from, endPointLabel);

			} else {
				//resource is already written inside this ELR
				endPointLabel = resources.get(from);
			}

		} else {
			// locators are not created the same way as non locators
			// each arcs or locators that point to the same ressource
			// are creating a new locator
			endPointLabel = checkUniqueLabel(txt, from.generateLocatorToNode(this),
					labelsUsed, relationship);
		}

		endpoints.put(from, endPointLabel);
		return endPointLabel;
	}

	private String checkUniqueLabel(final String txt, final XLinkElement node,
			final HashMap<String, XBRLRelationship> labelsUsed,
			final XBRLRelationship relationship) {

		// Prefers the given text, or else the node's own label. A label already used by a
		// relationship that is not s_equal2 to this one is replaced with getStaticLabel() until it
		// is free; the final label is written onto the node.
		String label = txt;
		if (label == null) {
			label = node.getLabel();
		}

		while ((labelsUsed.containsKey(label))
				&& (!relationship.s_equal2(labelsUsed.get(label)))) {
			label = getStaticLabel();
		}

		node.setLabel(label);

		return label;
	}

	/**
	 * @throws XBRLValidationException
	 */
	public boolean wouldBeDuplicateArc(final XBRLRelationship relation)
			throws XBRLValidationException {
		// Compares only the from and to label texts, not the arcrole, and skips the very same
		// object; two arcs A to B count as duplicates even with different arcroles.
		for (Iterator<XBRLRelationship> iter = getRelationships(); iter.hasNext();) {
			XBRLRelationship r2 = iter.next();
			if (relation == r2) {
				continue;
			}

			if (relation.getFromTxt().equals(r2.getFromTxt())
					&& relation.getToTxt().equals(r2.getToTxt()))
				return true;
		}

		return false;
	}

	/**
	 * @throws XBRLValidationException 
	 */
	public Iterator<XMLFragment> getArcs() throws XBRLValidationException {
		// Returns a new list of the XMLFragment children matched as xl:arc or its substitutes;
		// other node kinds are left out.
		XdmValue nodes = getXPath().evaluateList("schema-element(_rs__xl:arc)");
		XdmSequenceIterator xsi = nodes.iterator();
		LinkedList<XMLFragment> ll = new LinkedList<XMLFragment>();
		while (xsi.hasNext()) {
			NodeInfo object = ((XdmNode) xsi.next()).getUnderlyingNode();
			if (object instanceof XMLFragment) {
				ll.add((XMLFragment) object);
			}
		}

		return ll.iterator();
	}

	/**
	 * Gets the resources.
	 * 
	 * @return the resources
	 */
	public Iterator<XBRLResource> getResources() {
		// Loads resources if needed, or supplies an empty map. The returned iterator's remove()
		// deletes straight from the map, without the container and id bookkeeping of
		// removeResource.
		if (resources == null) {
			readResources();
		}

		if (resources == null)
			resources = new LinkedHashMap<Integer, XBRLResource>();

		return new Iterator<XBRLResource>() {

			Iterator<XBRLResource> internal = resources.values().iterator();

			public boolean hasNext() {
				return internal.hasNext();
			}

			public XBRLResource next() {
				return internal.next();
			}

			public void remove() {
				internal.remove();
			}
		};
	}

	/**
	 * Gets the number of resources.
	 * 
	 * @return the number of resources
	 */
	public int getNumberOfResources() {
		// Reads resources first if needed, so the count reflects the XML, or zero if none are
		// found.
		if (resources == null) {
			readResources();
		}
		if (resources == null) {
			resources = new LinkedHashMap<Integer, XBRLResource>();
		}

		return resources.size();
	}

	/**
	 * Adds the resource.
	 * 
	 * @param resource
	 *          the resource
	 * 
	 * @throws XBRLDuplicateException
	 */
	public void addResource(final XBRLResource resource)
			throws XBRLDuplicateException {
		// Rejects a resource whose code is already present, then lets the container assign the
		// code used as the key, registers its id and fires ResourceAdd. If the container call
		// throws, code still holds the original code, which was absent; if a later step throws,
		// the entry just added is removed.
		if (resources == null) {
			resources = new LinkedHashMap<Integer, XBRLResource>();
		}

		Integer code = resource.getCode();
		if (resources.containsKey(code)) {
			throw new XBRLDuplicateException("Resources cannot be created twice");
		}

		try {
			code = getContainer().addResource(resource);
			resources.put(code, resource);

			XBRLDocument doc = getParentDocument();
			if (doc != null) {
				doc.addIdOfElement(resource);
			}

			getContainer().firePropertyChangeEvent("ResourceAdd", null, resource);

		} catch (XBRLDuplicateException e) {
			// container.addResource may fail
			// and throws an XBRLDuplicateException
			resources.remove(code);
			throw e;
		}
	}

	/**
	 * Removes the resource.
	 * 
	 * @param resource
	 *          the resource
	 */
	public void removeResource(final XBRLResource resource) {
		// Bookkeeping (container removal under this link's key, id removal, ResourceDel event)
		// runs only when the resource was in the map and this link has a DTS key.
		boolean ret = false;
		Integer code = resource.getCode();
		if (resources != null) {
			ret = resources.remove(code) != null;
		}

		if (ret && key != null) {
			getContainer().delResource(resource, this.key);
			XBRLDocument doc = getParentDocument();
			if (doc != null) {
				doc.removeIdOfElement(resource);
			}

			getContainer().firePropertyChangeEvent("ResourceDel", null, resource);
		}
	}

	/**
	 * Gets the cache resources.
	 * 
	 * @param Label
	 *          the Label
	 * 
	 * @return the cache resources
	 */
	protected List<XBRLResource> getCacheResources(final String Label) {
		// On first use, indexes the resource children by their xlink:label value, read through a
		// name test in the container's name pool. A known label returns the cached list itself, so
		// edits by the caller change the cache; an unknown label gets a new empty list that is not
		// stored.
		if (cacheResources == null) {
			cacheResources = new HashMap<String, List<XBRLResource>>();

			XdmValue nodes = getXPath().evaluateList("schema-element(_rs__xl:resource)");
			XdmSequenceIterator xsi = nodes.iterator();
			while (xsi.hasNext()) {
				XdmNode object = (XdmNode) xsi.next();
				NameTest nt = new NameTest(2,
				    "http://www.w3.org/1999/xlink", "label", getContainer().
				    getConfiguration().getUnderlyingConfiguration().getNamePool());
				String l = object.getUnderlyingNode()
						.iterateAxis((byte) 2, nt).next().getStringValue();

				List<XBRLResource> lr = cacheResources.get(l);
				if (lr == null) {
					lr = new LinkedList<XBRLResource>();
					cacheResources.put(l, lr);
				}

				lr.add((XBRLResource) object.getUnderlyingNode());
			}
		}

		List<XBRLResource> ret = cacheResources.get(Label);
		if (ret == null) {
			ret = new LinkedList<XBRLResource>();
		}

		return ret;
	}

	/**
	 * Gets the cache locators.
	 * 
	 * @param Label
	 *          the Label
	 * 
	 * @return the cache locators
	 */
	protected List<XBRLLocator> getCacheLocators(final String Label) {
		// Builds the locator index if needed. Known labels return the cached list, and unknown
		// labels return a new empty list.
		if (cacheLocators == null) {
			readLocators();
		}

		List<XBRLLocator> ret = cacheLocators.get(Label);
		if (ret == null) {
			ret = new LinkedList<XBRLLocator>();
		}

		return ret;
	}

	/**
	 * Replaces the index with a fresh one. Nodes that are already XBRLLocator objects are reused,
	 * other XMLFragments are wrapped, and any other node leaves an empty list under its label.
	 */
	private void readLocators() {
		cacheLocators = new HashMap<String, List<XBRLLocator>>();

		XdmValue nodes = getXPath().evaluateList("schema-element(_rs__xl:locator)");

		NameTest nt = new NameTest(2,
		    "http://www.w3.org/1999/xlink", "label", getContainer().
		    getConfiguration().getUnderlyingConfiguration().getNamePool());

		XdmSequenceIterator xsi = nodes.iterator();
		while (xsi.hasNext()) {
			XdmNode object = (XdmNode) xsi.next();

			String l = object.getUnderlyingNode().iterateAxis((byte) 2, nt)
					.next().getStringValue();
			List<XBRLLocator> lr = cacheLocators.get(l);
			if (lr == null) {
				lr = new LinkedList<XBRLLocator>();
				cacheLocators.put(l, lr);
			}

			NodeInfo object2 = object.getUnderlyingNode();
			if (object2 instanceof XBRLLocator) {
				lr.add((XBRLLocator) object2);

			} else if (object2 instanceof XMLFragment) {
				lr.add(new XBRLLocator((XMLFragment) object2));
			}
		}
	}

	/**
	 * Gets the locators.
	 * 
	 * @return the locators
	 */
	public Iterator<XBRLLocator> getLocators() {
		// Flattens all label groups into a new list; the order follows the HashMap's key
		// iteration, not document order.
		if (cacheLocators == null) {
			readLocators();
		}

		LinkedList<XBRLLocator> ll = new LinkedList<XBRLLocator>();
		for (String key : cacheLocators.keySet()) {
			ll.addAll((Collection<? extends XBRLLocator>) cacheLocators.get(key));
		}

		return ll.iterator();
	}

	/** 
	 * 
	 * @see com.elbeno.xbrl.om.XMLFragment#getElements()
	 */
	@Override
	public Iterator<XMLFragment> getElements() {
		// Children are not exposed through this method; callers reach them through the dedicated
		// accessors for resources, locators, arcs and documentation.
		return EmptyIterator.newInstance();
	}

	/**
	 * Drops only the label indexes for locators and resources; the next lookup rebuilds them from
	 * the XML. Arcrole counts and the resource map are kept.
	 */
	public void clearCaches() {

		if (cacheLocators != null) {
			cacheLocators.clear();
			cacheLocators = null;
		}

		if (cacheResources != null) {
			cacheResources.clear();
			cacheResources = null;
		}
	}

	/** 
	 * 
	 * @see com.elbeno.xbrl.om.XBRLValidation#getValidationReport()
	 */
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
	}

	/** Invalidates the object
	 * 
	 * Not thread safe
	 * 
	 * @see com.elbeno.xbrl.om.XBRLValidation#invalidate()
	 */
	public void invalidate() {
		validation.invalidate();
	}

	/**
	 *
	 * Not thread safe
	 * 
	 * @see com.elbeno.xbrl.om.XBRLValidation#invalidate(com.elbeno.xbrl.om.XBRLValidation.Direction)
	 */
	public boolean invalidate(final Direction direction) {
		return validation.invalidate(direction);
	}

	/**
	 * 
	 * Not thread safe
	 * 
	 * @see com.elbeno.xbrl.om.XBRLValidation#validate(com.elbeno.xbrl.om.XBRLPlugInProcessor)
	 */
	public XBRLValidationReport validate(final XBRLPlugInProcessor processor) {
		// Validation goes through the object created at field initialisation, whose
		// performXBRLValidation override chooses the method for the processor type.
		return validation.validate(processor);
	}

	public boolean isOnValidation() {
		return validation.isOnValidation();
	}

	/**
	 * Returns true for a null arcrole or linkbase type, for a non-static arcrole, and for a link
	 * type without a table entry. Otherwise the arcrole URI must be in the table: parent-child on
	 * a presentation link passes, while parent-child on a calculation link fails.
	 */
	public static boolean checkValidArcroleOnLink(final XBRLArcroleType arcroleType, final QName ltype) {
		if (arcroleType == null)
			return true;

		if (ltype == null)
			return true;

		// check if a standar arcrole can be overrided by a non standard one
		XBRLArcroleType arc = arcroleType.getContainer().getStaticArcroleTypeByURI(arcroleType.getURI());
		if (null == arc) {
			// this is a non standard arcrole, no check to perform
			// we suppose the arcrole is specific to a non standard extended link
			return true;
		}

		HashSet<String> h = arcrolesByExtendedLinkInXBRL21.get(ltype);
		if (h == null) {
			return true;
		}

		return h.contains(arcroleType.getURI());
	}

	/**
	 * Needs a non-null arcroles map. A code whose count is 0, as stored by the arcrole reader, is
	 * dropped, and the base is asked to re-check that base set; other counts are left as they are.
	 */
	public void checkCountOfRelationships(Integer arcrole) {
		Integer countRelationships = arcroles.get(arcrole);
		if (countRelationships == null)
			return;

		if (countRelationships == 0) {
			arcroles.remove(arcrole);

			if (base != null) {
				base.checkBaseSet(arcrole);
			}
		}
	}
	
	/**
	 * Does not read from the XML; returns null when resources have not been loaded or the key is
	 * unknown.
	 */
	public XBRLResource getResource(Integer key) {
	  if (resources != null) {
	    return resources.get(key);
	  } else {
	    return null;
	  }
	}

	/**
	 * The Class RelationshipsIterator.
	 */
	private class RelationshipsIterator implements Iterator<XBRLRelationship> {

		/** The iter arcroles. */
		private Iterator<XBRLArcroleType> iterArcroles;

		/** The v new iter. */
		private Iterator<XBRLRelationship> vNewIter = null;

		/** The next. */
		private XBRLRelationship next = null;

		/**
		 * Instantiates a new relationships iterator.
		 */
		public RelationshipsIterator() {

			// Resolves the base if needed and makes sure this link's key is in it before
			// iterating. It then takes a snapshot of the arcroles and pre-fetches the first
			// relationship, so hasNext only checks the look-ahead.
			if (base == null) {
				base = getContainer().getBase(getLinkbaseType(), getRoleType());
			}

			Integer extendedLinkDTSKey = getDTSKey();

			if (!base.containsExtendedLink(extendedLinkDTSKey)) {
				base.addExtendedLink(extendedLinkDTSKey);
			}

			iterArcroles = getArcroles();

			next = init();
		}

		/**
		 * Inits the.
		 * 
		 * @return the relationship
		 */
		private XBRLRelationship init()  {
			// Moves to the next arcrole's base-set iterator until one yields a relationship
			// belonging to this link; null means every arcrole is exhausted.
			while (iterArcroles.hasNext()) {
				XBRLArcroleType arcroleType = iterArcroles.next();

				vNewIter = base.getBaseSetRelationshipsIterator(arcroleType);
				next = init2();

				if (next != null)
					return next;
			}

			return null;
		}

		/**
		 * Inits the2.
		 * 
		 * @return the relationship
		 */
		private XBRLRelationship init2()  {

			// Skips relationships of other links in the same base set; membership is tested with
			// this class's equals on the relationship's parent.
			while (vNewIter.hasNext()) {
				XBRLRelationship r = vNewIter.next();

				if (XBRLExtendedLink.this.equals(r.getParentXBRL()))
					return r;
			}

			return null;
		}

		/**
		 * Advance.
		 * 
		 * @return the relationship
		 */
		private XBRLRelationship advance() throws XBRLValidationException {
			// Continues the current base set first and moves on to later arcroles only when it is
			// exhausted.
			next = init2();
			if (next != null) {
				return next;
			}

			next = init();
			if (next != null) {
				return next;
			}

			return null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return next != null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public XBRLRelationship next() {
			// Returns the look-ahead and fetches the next one; once exhausted it returns null
			// instead of throwing NoSuchElementException.
			XBRLRelationship ret = next;
			try {
				next = advance();

			} catch (XBRLValidationException e) {
				throw new NoSuchElementException("XBRLValidationException Occurs "
						+ e.getMessage());
			}

			return ret;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			// Relationships must be removed through removeRelationship so the base and arcrole
			// counts stay in step.
			throw new UnsupportedOperationException("Cannot remove a relationships from this Iterator");
		}
	}

	/**
	 * The Class ClsArcInfo.
	 */
	private static class ClsArcInfo {

		/** The from. */
		String from;

		/** The to. */
		String to;

		/**
		 * Instantiates a new cls arc info.
		 * 
		 * @param relationship
		 *          the relationship
		 */
		private ClsArcInfo(final XBRLRelationship relationship) throws XBRLValidationException{
			// The key is the pair of from/to label texts of a relationship; a runtime failure
			// while reading them is unwrapped into its checked validation exception.
			super();
			
			try {
				from = relationship.getFromTxt();
				to = relationship.getToTxt();
				
			} catch (XBRLRuntimeException e) {
				throw e.getValidationException();
			}
		}

		/**
		 * Hash code.
		 * 
		 * @return the int
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// The exclusive XOR provide a way to have the same has tag for
			// reverse arcs
			return from.hashCode() ^ to.hashCode();
		}

		/**
		 * Equals.
		 * 
		 * @param object
		 *          the object
		 * 
		 * @return true, if equal
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(final Object object) {
			// Also equal to a relationship with the same from/to texts. Reversed arcs A to B and B
			// to A share a hash through XOR but are not equal, so both are kept.
			if (this == object) {
				return true;
			}

			if (object instanceof XBRLRelationship) {
				return (from.equals(((XBRLRelationship) object).getFromTxt()) && to
						.equals(((XBRLRelationship) object).getToTxt()));

			} else if (object instanceof ClsArcInfo) {
				return ((from.equals(((ClsArcInfo) object).from)) && (to
						.equals(((ClsArcInfo) object).to)));
			}

			return false;
		}
	}
}
