/*
 * Represents one XBRL taxonomy schema in a DTS container, handing most queries and edits to its
 * XBRLTaxonomyRootNode. DTS discovery first loads the schema into the container's Saxon schema
 * configuration through doLoadIntoConfiguration. It then walks the child references recorded in
 * ddInfo in document order, creating each referenced document and recursing into it, and finishes
 * with processSchemaLocation. validateDocumentURI applies the XBRL 2.1 checks to items, tuples,
 * child documents and extended links, with an optional cache of valid URIs. validateEFM adds the
 * EFM rules, but only for non-standard taxonomies, and generateDocNode picks the serialization
 * source from the container's serialization method.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMAbstractItemMustBeDuration;
import com.elbeno.xbrl.adins.efm.errors.EFMConceptMustBeItemSubstitutionGroup;
import com.elbeno.xbrl.adins.efm.errors.EFMDimensionMustEndWithAxis;
import com.elbeno.xbrl.adins.efm.errors.EFMDocumentIsNotInTheListOfStandardTaxonomies;
import com.elbeno.xbrl.adins.efm.errors.EFMDomainTypePeriodTypeError;
import com.elbeno.xbrl.adins.efm.errors.EFMHypercubeMustEndWithTable;
import com.elbeno.xbrl.adins.efm.errors.EFMIncludeMustNotBeUsed;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidConceptDefinitionTypedDomainRef;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidConceptId;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidNillable;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidTaxonomyContainsTuples;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidTypeOrElementName;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidURILength;
import com.elbeno.xbrl.adins.efm.errors.EFMLineItemsMustBeAbstract;
import com.elbeno.xbrl.adins.efm.errors.EFMMemberOrDomainInvalidType;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyContainsEmbeddedLinkbases;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyContainsInvalidArcroleType;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyContainsInvalidRoleType;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyExtensionNamespaceError;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyInvalidNamespace;
import com.elbeno.xbrl.adins.efm.errors.EFMTaxonomyInvalidPrefix;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSchemaErrorListener;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLInterruptedException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTargetIsNotConcept;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.sax.DTSDocumentReference;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.JoinedIterator;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.schema.PreparedSchema;
import com.saxonica.ee.schema.SingleNamespaceSchema;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a XBRL taxonomy schema document.
 * <p>
 * An XBRLTaxonomy is a special type of <code>XBRLDocument</code> containing a XBRL taxonomy schema.
 * Most operations are delegated to the taxonomy root node.
 * @see XBRLDocument
 * @see XBRLTaxonomyRootNode
 *
 */
public class XBRLTaxonomy extends XBRLDocument {

	/**
	 * Used only for the warning in getElementDefinitionByName; the other log calls here go through
	 * the container's logger.
	 */
	private static Logger log = LogManager.getLogger(XBRLTaxonomy.class);
	
	private static final long serialVersionUID = -5348478638286685190L;

	/**
	 * Name of the xs:schema root element, as a javax QName built from namespace, local name and
	 * prefix.
	 */
	public static final QName schemaNodeName = new QName("http://www.w3.org/2001/XMLSchema", "schema", "xs");

	/**
	 * The same xs:schema name as a Saxon StructuredQName, whose constructor takes prefix,
	 * namespace and local name in that order.
	 */
	public static final StructuredQName sqnSchemaNodeName = new StructuredQName("xs", "http://www.w3.org/2001/XMLSchema",
			"schema");
	
	/**
	 * Qualified name of the xs:redefine element.
	 */
	public static final QName redefine = new QName("http://www.w3.org/2001/XMLSchema", "redefine", "xs");

	/**
	 * Allocates a new URI code in the container, builds a taxonomy under that code and applies the
	 * container configuration to it. It then returns the instance the container holds for the key
	 * rather than the local object, after loading that instance into the schema configuration. A
	 * validation failure becomes DTSDiscoveryException code 13, a schema failure becomes code 9,
	 * and a license failure is rethrown unchecked.
	 */
	public static XBRLTaxonomy LateLoadXBRLTaxonomy(DTSContainer container, URI uri, boolean doReadInfoset, XBRLDTSDocument lockTarget) throws DTSDiscoveryException {
		Integer c = container.getNewURICode(uri);
		XBRLTaxonomy taxonomy = new XBRLTaxonomy(container, c, doReadInfoset, lockTarget);
		try {
			taxonomy.changeDocConf(container);
		} catch (XBRLValidationException e) {
			throw new DTSDiscoveryException(13, e, uri);
		} catch (LicenseVerificationException e) {
			throw new RuntimeException(e);
		}
		// The key is copied onto the instance fetched from the container, so both objects carry
		// the same key.
		XBRLTaxonomy retval = (XBRLTaxonomy) container.getCodeDocument(taxonomy.key);
		retval.key = taxonomy.key;
		try {
			container.loadIntoConfiguration(retval);
		} catch (net.sf.saxon.type.SchemaException e) {
			throw new DTSDiscoveryException(9, e, e.getLocalizedMessage());
		}
		return retval;
	}

	private XBRLTaxonomy(DTSContainer container, Integer dtsID, boolean doReadInfoset, XBRLDTSDocument controllingDoc) throws DTSDiscoveryException {
		super(container, dtsID, doReadInfoset, controllingDoc);
	}

	/**
	 * When the source is itself an XBRLTaxonomy, the root node is carried over. If super produced
	 * no root node, the original's root is cloned and bound to this document through setRootNode.
	 * Otherwise the existing root node is attached to the original taxonomy.
	 */
	public XBRLTaxonomy(XMLDocumentURI url, boolean doReadInfoset) throws DTSDiscoveryException {
		super(url, doReadInfoset);
		
		if(url instanceof XBRLTaxonomy) {
			XBRLTaxonomy orig = (XBRLTaxonomy) url;
			
			XBRLTaxonomyRootNode origRootNode = orig.getTaxonomyRootNode();
			XBRLTaxonomyRootNode docRootNode = this.getTaxonomyRootNode();
			
			if(docRootNode == null) {
				if(origRootNode != null) {
					setRootNode(origRootNode.clone());
				}
			} else {
				docRootNode.setTaxonomy(orig);
			}
		}
	}

	/**
	 * Creates a XBRL Taxonomy in a given container.
	 * @param container in which container to create the taxonomy.
	 * @param doReadInfoset if true, a new root node is created for the taxonomy.
	 */
	public XBRLTaxonomy(DTSContainer container, boolean doReadInfoset) {
		// With doReadInfoset false the taxonomy has no root node, so the delegating methods below
		// that do not check for null cannot be used on it.
		super(container, doReadInfoset);
		if(doReadInfoset) {
			// makeRootNode already registers the node, and setRootNode also sets its
			// back-reference to this taxonomy.
			XBRLTaxonomyRootNode root = makeRootNode();
			setRootNode(root);
		}
	}

	@Override
	public void clear() throws Throwable {
		// Requires a root node: a taxonomy built without one throws NullPointerException here. The
		// root node is cleared before the superclass state.
		XBRLTaxonomyRootNode rootNode = getTaxonomyRootNode();
		rootNode.clear();

		super.clear();
	}

	/**
	 * Used only by makeXBRLDTSDocument to wrap an already parsed document node.
	 */
	private XBRLTaxonomy(DTSContainer container, XdmNode documentInfoset, XBRLDocument lockTarget) {
		super(container, documentInfoset, lockTarget);
	}


	/**
	 * Creates a new taxonomy document in the given container for the given document node.
	 * @param container is the target container to which the new object must be associated.
	 * @return the new taxonomy document.
	 */
	@Override
	protected XBRLTaxonomy makeXBRLDTSDocument(DTSContainer container, XdmNode docInfoset, XBRLDocument lockTarget) {
		return new XBRLTaxonomy(container, docInfoset, lockTarget);
	}

	@Override
	protected XBRLTaxonomyRootNode makeRootNode() {
		// The node is created for this document's container and registered before it is returned,
		// so callers get the node that is already installed.
		XBRLTaxonomyRootNode rootNode =  XBRLTaxonomyRootNode.make(getContainer());
		setRootNode(rootNode);
		return rootNode;
	}

	/**
	 * Obtains the taxonomy schema in the schema structures used by Saxon.
	 * @return a schema for the target namespace of this taxonomy.
	 */
	@Deprecated
	public PreparedSchema getSchema() {
		// The cast requires the container's underlying Saxon configuration to be an
		// EnterpriseConfiguration; otherwise ClassCastException is thrown.
		EnterpriseConfiguration config = ((EnterpriseConfiguration) getContainer().getConfiguration().getUnderlyingConfiguration());
		return new SingleNamespaceSchema(config, getTargetNamespace());
	}

	/**
	 * Obtains target namespace as declared in schema node.
	 * This method does not rely on the target namespace as assigned in the DTSContainer.
	 * @return the target namespace, or an empty string if the schema node has none and no root node is loaded.
	 */
	public String getTargetNamespace() {
		XBRLTaxonomyRootNode rootNode = getTaxonomyRootNode();
		if (rootNode == null) {
			// Without a root node, the targetNamespace attribute is read directly from the root
			// element of the stored original document.
			String retval = XMLTools.rootNode(getOldDocument()).getAttributeValue(new net.sf.saxon.s9api.QName("targetNamespace"));
			if (retval == null) {
				retval = "";
			}
			return retval;
		}
		return rootNode.getTargetNamespace();
	}

	public void setRootNode(XBRLTaxonomyRootNode taxonomyRootNode) {
		// A null node is passed to the superclass and leaves the back-reference step out.
		super.setRootNode(taxonomyRootNode);
		if(taxonomyRootNode != null) {
			taxonomyRootNode.setTaxonomy(this);
		}
	}

	public void setTargetNamespace(String newTargetNamespace) {
		XBRLTaxonomyRootNode taxonomyRootNode = getTaxonomyRootNode();
		// Needs a loaded root node; it is not checked for null here.
		taxonomyRootNode.setTargetNamespace(newTargetNamespace);
	}

	@Override
	public XBRLDocument.XBRLDocumentType getDTSDocumentType() {
		return XBRLDocument.XBRLDocumentType.TAXONOMY;
	}

	/**
	 * Obtain in a single iterator all concepts in the taxonomy.
	 * This is equivalent to join two iterators, one with items and the other one with tuples.
	 * @return an iterator over all concepts.
	 */
	public Iterator<XMLElementDefinition> getConcepts() {
		// Items are yielded before tuples.
		return new JoinedIterator<XMLElementDefinition>(getItems(),getTuples());
	}

	public Iterator<XBRLItem> getItems() {
		XBRLTaxonomyRootNode taxonomyRootNode = getTaxonomyRootNode();
		// An empty iterator for an unloaded taxonomy lets getConcepts, the counters and the
		// validation loops run without a root node.
		if (taxonomyRootNode == null) {
			return EmptyIterator.newInstance();
		}
		return taxonomyRootNode.getItems();
	}

	public Iterator<XBRLTuple> getTuples() {
		XBRLTaxonomyRootNode taxonomyRootNode = getTaxonomyRootNode();
		if (taxonomyRootNode == null) {
			return new EmptyIterator<XBRLTuple>();
		}
		return taxonomyRootNode.getTuples();
	}

	public XMLElementDefinition addElement(XMLElementDefinition conceptOrTuple) {
		// Returns whatever the root node returns for the added declaration.
		return getTaxonomyRootNode().addElement(conceptOrTuple);
	}

	/**
	 * Empty override: id changes on fragments of a taxonomy cause no update at this level.
	 */
	@Override
	protected void updateUsedElementIds(XMLFragment fragment, String oldValue, String newValue) {
		
	}

	public void delElement(XMLElementDefinition tomb) {
		getTaxonomyRootNode().delElement(tomb);
	}


	/**
	 * Obtains a items or tuple declaration by name.
	 * @param name is the name of the concept to search.
	 * @return a XBRL item or tuple declaration, if present, null otherwise.
	 */
	public XMLElementDefinition getElementDefinitionByName(String name) {
		XBRLTaxonomyRootNode taxonomyRootNode = getTaxonomyRootNode();
		if (taxonomyRootNode == null) {
			// A missing root node means the schema is referenced but not loaded, so null is
			// returned after a warning instead of throwing.
			log.warn("getElementDefinitionByName called on taxonomy schema but taxonomy schema is not loaded into the DTS. It might be referenced but is not in the DTS");
			return null;
		}
		return taxonomyRootNode.getElementDefinitionByName(name);
	}

	public XMLElementDefinition getElementDefinitionById(String id) throws XBRLValidationException {
		// A missing id yields null, which fails the instanceof test, so an unknown id also throws
		// XBRLValidationExceptionTargetIsNotConcept, with a null node.
		NodeInfo ni = getElementsById().get(id);
		if (ni instanceof XMLElementDefinition)
			return (XMLElementDefinition) ni;

		throw new XBRLValidationExceptionTargetIsNotConcept(this, id, ni);
	}

	/**
	 * @return the localized name of this document type.
	 */
	@Override
	public String getDTSDocumentTypeName() {
		return Messages.getString("Taxonomy");
	}

	public Iterator<XBRLInclude> getIncludes() {
		return getTaxonomyRootNode().getIncludes();
	}

	public XBRLTaxonomyRootNode getTaxonomyRootNode() {
		// Casts the generic root node; returns null when none is loaded. Most delegating methods
		// below call into the result without a null check.
		return (XBRLTaxonomyRootNode) getDocumentRootNode();
	}

	public Iterator<XBRLImport> getImports() {
		return getTaxonomyRootNode().getImports();
	}

	public XMLFragment getGlobalTypeByName(String name) {
		return getTaxonomyRootNode().getGlobalTypeByName(name);
	}

	public Iterator<String> getGlobalTypes() {
		return getTaxonomyRootNode().getGlobalTypes();
	}

	public XMLFragment getGlobalAttributeByName(String name) {
		return getTaxonomyRootNode().getGlobalAttributeByName(name);
	}

	public Iterator<String> getGlobalAttributes() {
		return getTaxonomyRootNode().getGlobalAttributes();
	}

	public XMLFragment getGlobalAttributeGroupByName(String name) {
		return getTaxonomyRootNode().getGlobalAttributeGroupByName(name);
	}

	public Iterator<String> getGlobalAtributeGroups() {
		return getTaxonomyRootNode().getGlobalAtributeGroups();
	}

	public XMLFragment getGlobalGroupByName(String name) {
		return getTaxonomyRootNode().getGlobalGroupByName(name);
	}

	public Iterator<String> getGlobalGroups() {
		return getTaxonomyRootNode().getGlobalGroups();
	}

	/**
	 * The boolean comes from the root node's own delete of the named global type.
	 */
	public boolean delGlobalType(String name) {
		return getTaxonomyRootNode().delGlobalType(name);
	}

	public boolean delGlobalAttribute(String name) {
		return getTaxonomyRootNode().delGlobalAttribute(name);
	}

	public boolean delGlobalAttributeGroup(String name) {
		return getTaxonomyRootNode().delGlobalAttributeGroup(name);
	}

	public boolean delGlobalGroup(String name) {
		return getTaxonomyRootNode().delGlobalGroup(name);
	}

	public void addGlobalType(XMLFragment toCheck) {
		getTaxonomyRootNode().addGlobalType(toCheck);
	}

	public void addGlobalAttribute(XMLFragment toCheck) {
		getTaxonomyRootNode().addGlobalAttribute(toCheck);
	}

	public void addGlobalAttributeGroup(XMLFragment toCheck) {
		getTaxonomyRootNode().addGlobalAttributeGroup(toCheck);
	}

	public void addGlobalGroup(XMLFragment toCheck) {
		getTaxonomyRootNode().addGlobalGroup(toCheck);
	}

	/**
	 * @deprecated
	 * @param namespace
	 * @return the imported taxonomy, or null if there is no such import.
	 */
	@Deprecated
	public XBRLTaxonomy getImport(URI namespace) {
		// Both getImport overloads return the content of the matching import, or null when the
		// root node has none for that namespace.
		XBRLImport load = getTaxonomyRootNode().getImport(namespace);
		return load == null ? null : load.getContent();
	}

	public XBRLTaxonomy getImport(String namespace) {
		XBRLImport load = getTaxonomyRootNode().getImport(namespace);
		return load == null ? null : load.getContent();
	}

	public Iterator<XBRLLinkbase> getLinkbases() {
		return getTaxonomyRootNode().getLinkbases();
	}

	public void addLinkbase(XBRLLinkbase linkbase) {
		getTaxonomyRootNode().addLinkbase(linkbase);
	}

	public void removeLinkbase(XBRLLinkbase toDel) {
		getTaxonomyRootNode().removeLinkbase(toDel);
	}

	/**
	 * Loads this taxonomy into the schema configuration and continues DTS discovery
	 * with the documents referenced from it.
	 * @throws LicenseVerificationException 
	 * @throws DTSDiscoveryException 
	 */
	@Override
	public void discoverDTS(XBRLDTSDocument doc) throws DTSDiscoveryException, LicenseVerificationException {

		// Both early exits come before any loading, so a true result skips loading, the child walk
		// and processSchemaLocation.
		if (getContainer().isDocumentInDTSAndProcess(this))
			return;

		if (getContainer().shouldStop())
			return;

		// A null document URI is replaced by an empty URI so the message can still be built.
		if(LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			URI myURI = getDocumentURI();
			if(myURI == null) {
				myURI = URI.create("");
			}
			getContainer().log.log(Level.DEBUG, "Processing "+myURI.toString()+" for DTS discovery");
		}

		DTSLoadingBarInterface bar = getContainer().getRegisteredBar();
		if(bar != null) {
			URI myURI = getDocumentURI();
			if(myURI == null) {
				myURI = URI.create("");
			}
			String friendlyURI;

			// file: URIs are shown as local paths and other schemes as the full URI. packURI
			// shortens the text in the message to 64 characters, while the full string is passed
			// as the second argument.
			String uriString = myURI.toString();
			if("file".equals(myURI.getScheme()))
				friendlyURI = new File(myURI).getPath();
			else
				friendlyURI = uriString;
			bar.setMessage(String.format(Messages.getString("DTSContainer.bar.processing.text"), URITools.packURI(friendlyURI, 64)),
					friendlyURI);
		}

		// The schema is loaded into the configuration before any referenced document is created.
		doLoadIntoConfiguration(doc);

		// Referenced documents are walked only when discovery information from parsing is present.
		if (ddInfo != null) {
			doDTSFilesInDocumentOrder();
		} else if (documentInfo != null) {
		}

		// Runs after all child references have been processed.
		processSchemaLocation(doc);

		if(LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			getContainer().log.log(Level.DEBUG, "End of DTS processing");
		}

	}

	/**
	 * Visits each reference of this document in order, skipping a target URI already seen in this
	 * call. LOC, ARCROLEREF, ROLEREF and IMPORT may be redirected to an official location, INCLUDE
	 * and LINKBASEREF are taken as given, and every other reference type is ignored.
	 */
	private void doDTSFilesInDocumentOrder() throws DTSDiscoveryException, LicenseVerificationException {

		try {
			// The set is local to this call, so it removes duplicates only among this document's
			// own references.
			HashSet<URI> processedURIs = new HashSet<URI>();

			for (DTSDocumentReference ref : ddInfo.getDtsChildrenDocuments()) {

				URI docURI = ref.getTargetDocument();
				if(processedURIs.contains(docURI))
					continue;
				processedURIs.add(docURI);

				switch (ref.getType()) {
				case LOC:
				case ARCROLEREF:// fall
				case ROLEREF:// fall
				case IMPORT:
					// When this container property is set and the namespace or role URI has a
					// static official location that differs from the target, an inconsistency with
					// code 640 is recorded and the reference is retargeted. For example, a
					// reference to a local copy whose namespace has a static location is loaded
					// from that location, and both URIs count as processed.
					if (getContainer().isProperty("http://www.reportingstandard.com/properties/dts-discovery-replace-schema-location-of-official-schemas")) {
						URI correctPlace = XBRL.getStaticURIforNamespace(ref.getRoleOrArcroleURI());
						if (correctPlace != null && !correctPlace.equals(docURI)) {
							getContainer().getValidationReport().addInconsistency(
									new XBRLInconsistencyDTSDiscovery(640, getDocumentURI(),
											docURI, correctPlace, getContainer()));
							ref.setTargetDocument(correctPlace);
							processedURIs.add(correctPlace);
							docURI = correctPlace;
						}
					}
					// fall
				case INCLUDE:
				case LINKBASEREF:
					break;
				default:
					continue;
				}
				
				// A path ending in "/" names a directory, not a document, so it is skipped.
				if(docURI.getPath().endsWith("/")) {
					//This is not a file, this cannot exist into a DTS
					continue;
				}
				
				// The new document is created with this taxonomy passed as the final argument; a
				// null result skips the reference.
				XMLDocumentURI doc = XBRLDocument.createDocument(getContainer(), docURI, null, true, this);
				if (doc == null)
					continue;

				addChild(doc);

				// The casts assume IMPORT and INCLUDE targets are created as taxonomies. An import
				// is recorded with the imported schema's own namespace, while an include is
				// recorded with this taxonomy's namespace because XML Schema places included
				// components in the includer's target namespace.
				if (ref.getType() == DTSDocumentReference.ReferenceType.IMPORT) {
					XBRLTaxonomy taxonomy = (XBRLTaxonomy) doc;
					getContainer().collectTopLevelSchemaUsage(getDocumentURI(), taxonomy.getTargetNamespace(),
							taxonomy.getDocumentURI(), /* imported= */true);
				} else if (ref.getType() == DTSDocumentReference.ReferenceType.INCLUDE) {
					XBRLTaxonomy taxonomy = (XBRLTaxonomy) doc;
					getContainer().collectTopLevelSchemaUsage(getDocumentURI(), this.getTargetNamespace(),
							taxonomy.getDocumentURI(), /* imported= */false);
				}
				
				
				// The parent link is set before recursing, and the recursion is depth-first: a
				// child's whole subtree is discovered before the next reference of this document.
				if(doc instanceof XBRLDocument) {
					((XBRLDocument) doc).addParent(this);
					doc.discoverDTS(this);
				}
			}
		} catch (XBRLRuntimeException e) {
			// An interruption is rethrown unchanged. Code 510 unwraps the DTSDiscoveryException
			// carried as the cause, and anything else is wrapped as code 10 with this document's
			// URI, or "" when it has none.
			if (e instanceof XBRLInterruptedException) {
				throw e;
			}
			if (e.getCode() == 510) {
				throw (DTSDiscoveryException) e.getValidationException().getCause();
			}
			URI myURI = getDocumentURI();
			if (myURI == null) {
				myURI = URI.create("");
			}
			throw new DTSDiscoveryException(10, e.getValidationException(), this, myURI.toString());
		}
	}

	// Loads this schema into the container configuration, replacing generic schema
	// error messages with the messages collected by the error listener.
	private void doLoadIntoConfiguration(XBRLDTSDocument doc) throws DTSDiscoveryException {
		// The compiler's current listener is saved so the finally block can restore it whether
		// loading succeeds or fails.
		ErrorListener oldErrorListener = getContainer().getSchemaCompiler().getErrorListener();
		try {
			XBRLSchemaErrorListener errorListener = new XBRLSchemaErrorListener();
			getContainer().getSchemaCompiler().setErrorListener(errorListener);
			getContainer().loadIntoConfiguration(this);
		} catch (net.sf.saxon.type.SchemaException e) {
			// The catch runs before the finally block, so the compiler still holds the fresh
			// listener here. Saxon's generic summary is replaced by the messages that listener
			// collected.
			if (e.getMessage().endsWith("errors were found while processing the schema")) {
				ErrorListener replacer = getContainer().getSchemaCompiler().getErrorListener();
				if (replacer instanceof XBRLSchemaErrorListener) {
					XBRLSchemaErrorListener realErrorListener = (XBRLSchemaErrorListener) replacer;
					e = new net.sf.saxon.type.SchemaException(realErrorListener.getPreparedErrorMessage());
				}
			}
			// For a parse failure, the fatal errors come from the listener that was installed
			// before this call. A single XPathException is replaced by the text of its wrapped
			// exception, several errors by the prepared message, and no errors leave the exception
			// unchanged.
			if (e.getMessage().endsWith("Failed to parse schema document")
					&& (oldErrorListener instanceof XBRLSchemaErrorListener)) {
				XBRLSchemaErrorListener validationListener = (XBRLSchemaErrorListener) oldErrorListener;
				Collection<TransformerException> fatalErrors = validationListener.getFatalErrors();
				if (fatalErrors.size() > 0) {
					if (fatalErrors.size() == 1) {
						TransformerException singleError = fatalErrors.iterator().next();
						if ((Object) singleError instanceof XPathException) {
							XPathException xPathException = (XPathException) (Object) singleError;
							Throwable cause = xPathException.getException();
							e = new net.sf.saxon.type.SchemaException(cause.toString());
						}
					} else {
						e = new net.sf.saxon.type.SchemaException(validationListener.getPreparedErrorMessage());
					}
				}
			}
			// The singular form of the summary is handled like the plural one above.
			if (e.getMessage().endsWith("One error was found while processing the schema")) {
				ErrorListener replacer = getContainer().getSchemaCompiler().getErrorListener();
				if (replacer instanceof XBRLSchemaErrorListener) {
					XBRLSchemaErrorListener realErrorListener = (XBRLSchemaErrorListener) replacer;
					e = new net.sf.saxon.type.SchemaException(realErrorListener.getPreparedErrorMessage());
				}
			}
			// Wrapped as code 10 with the referring document and this document's URI.
			throw new DTSDiscoveryException(10, e, doc, getDocumentURI().toString());
		} finally {
			getContainer().getSchemaCompiler().setErrorListener(oldErrorListener);
		}
	}

	public void addRoleType(XBRLRoleType roleType) {
		getTaxonomyRootNode().addRoleType(roleType);
	}

	public void removeRoleType(XBRLRoleType roleType) {
		getTaxonomyRootNode().removeRoleType(roleType);
	}

	public Iterator<XBRLRoleType> getRoleTypes() {
		return getTaxonomyRootNode().getRoleTypes();
	}

	public XBRLRoleType getRoleTypeByURI(String roleType) {
		return getTaxonomyRootNode().getRoleTypeByURI(roleType);
	}

	public void addArcroleType(XBRLArcroleType arcroleType) {
		getTaxonomyRootNode().addArcroleType(arcroleType);
	}

	public void removeArcroleType(XBRLArcroleType arcroleType) {
		getTaxonomyRootNode().removeArcroleType(arcroleType);
	}

	public Iterator<XBRLArcroleType> getArcroleTypes() {
		return getTaxonomyRootNode().getArcroleTypes();
	}

	public XBRLArcroleType getArcroleTypeByURI(String roleType) {
		return getTaxonomyRootNode().getArcroleTypeByURI(roleType);
	}

	@Override
	protected XBRLValidationReport validateDocumentURI(XBRLCoreProcessor processor) {
		DTSContainer container = getContainer();
		// With the cache on, a URI already recorded as valid gets an empty report and no checks at
		// all.
		boolean doCache = container.isProperty("http://www.reportingstandard.com/properties/validation_cache_enabled");
		if (doCache) {
			if (wellKnownValidDocumentsCache.contains(getDocumentURI())) {
				// we don't have to re-validate something that is valid always
				return XBRLValidationReport.getEmptyValidationReport(container);
			}
		}

		XBRLValidationReport ret = new XBRLValidationReport(container);

		if(LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			URI myURI = getDocumentURI();
			if(myURI == null) {
				myURI = URI.create("");
			}
			container.log.log(Level.DEBUG, "Validating taxonomy: "+myURI.toString());
		}

		try {
			// The first XBRLRuntimeException ends this loop, so the remaining items go
			// unvalidated. The exception is recorded, and tuples are still checked because they
			// have their own try block.
			for (Iterator<XBRLItem> i = getItems(); i.hasNext();) {
				XBRLItem u = i.next();
				XBRLValidationReport uRet = u.validate(processor);
				ret.merge(uRet);
			}
		} catch (XBRLRuntimeException e) {
			XBRLValidationException vee = e.getValidationException();
			ret.addException(vee);
		}

		try {
			for (Iterator<XBRLTuple> i = getTuples(); i.hasNext();) {

				XBRLTuple u = i.next();
				XBRLValidationReport uRet = u.validate(processor);
				ret.merge(uRet);
			}
		} catch (XBRLRuntimeException e) {
			XBRLValidationException vee = e.getValidationException();
			ret.addException(vee);
		}

		
		// Child documents are validated recursively and their reports merged here; their runtime
		// exceptions are not caught in this method.
		for (Iterator<XMLDocumentURI> i = getChildren(); i.hasNext();) {
			XMLDocumentURI u = i.next();
			XBRLValidationReport uRet = u.validate(processor);
			ret.merge(uRet);
		}

		for (Iterator<XBRLExtendedLink> i = getTaxonomyRootNode().getExtendedLinks(); i.hasNext();) {
			XBRLExtendedLink f = i.next();

			XBRLValidationReport fret = f.validate(processor);
			ret.merge(fret);
		}
		
		if(LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			URI myURI = getDocumentURI();
			if(myURI == null) {
				myURI = URI.create("");
			}
			container.log.log(Level.DEBUG, "End of XBRL 2.1 validation. Taxonomy: "+myURI.toString());
		}

		try {
			// The results are discarded. Both lookups run only so that an XBRLRuntimeException
			// raised while building role and arcrole types is recorded in the report.
			getRoleTypes();
		} catch (XBRLRuntimeException e) {
			XBRLValidationException vee = e.getValidationException();
			ret.addException(vee);
		}

		try {
			getArcroleTypes();
		} catch (XBRLRuntimeException e) {
			XBRLValidationException vee = e.getValidationException();
			ret.addException(vee);
		}

		if (doCache) {
			// Only a fully empty report, including the merged child reports, adds the URI to the
			// cache.
			if (ret.isEmpty()) {
				wellKnownValidDocumentsCache.add(getDocumentURI());
			}
		}

		return ret;
	}

	/**
	 * Tests this taxonomy against the EFM rules for taxonomy extensions.
	 * <p>
	 * Standard taxonomies are not checked.
	 * 
	 * @return a report with the violations found.
	 */
	@Override
	protected XBRLValidationReport validateEFM(EFMProcessor processor) {
		XBRLValidationReport ret = new XBRLValidationReport(getContainer());
		// Standard taxonomies are excluded from validation
		boolean isStandard = processor.isStandard(getDocumentURI());
		if (!isStandard) {

			// Test includes
			boolean hasIncludes = false;
			if (getDocumentRootNode() != null) {
				// Includes are detected with an XPath exists() test on the root node's XPath
				// helper, using the _rs__xs prefix as written.
				String xpath = getXPathToRoot();
				hasIncludes = getDocumentRootNode().getXPath().evaluateBoolean("exists(" + xpath + "/_rs__xs:include)");
			}
			if (hasIncludes)
				ret.addException(new EFMIncludeMustNotBeUsed(this));

			// Test namespace
			String targetUri = getTargetNamespace();
			// An extension may not use a namespace the processor lists as standard.
			if (targetUri != null && processor.isStandardNamespaceURI(targetUri)) {
				ret.addException(new EFMTaxonomyExtensionNamespaceError(this));
			}
			if (targetUri == null) {
				ret.addException(new EFMTaxonomyInvalidNamespace(this));
			} else {
				String http = "http://";
				if (!targetUri.startsWith(http)) {
					ret.addException(new EFMTaxonomyInvalidNamespace(this));
				} else {
					int indexTerminator = targetUri.indexOf('/', http.length());
					if (indexTerminator < 0)
						ret.addException(new EFMTaxonomyInvalidNamespace(this));
					String date = targetUri.substring(indexTerminator + 1);
					// parse does not have to consume the whole string, so the length and dash
					// checks follow. "2010-05-31x" parses but has length 11, and "2010-5-31"
					// parses but has '3' at index 7; both are rejected.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					format.setLenient(false);
					try {
						format.parse(date);
						if (date.length() > 10)
							ret.addException(new EFMTaxonomyInvalidNamespace(this));
						if (date.charAt(4) != '-' || date.charAt(7) != '-')
							ret.addException(new EFMTaxonomyInvalidNamespace(this));
					} catch (ParseException p) {
						// Fallback compact form: "20100531" passes, and anything longer than 8
						// characters is rejected even when a prefix parses.
						SimpleDateFormat reserveFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
						reserveFormat.setLenient(false);
						try {
							reserveFormat.parse(date);
							if (date.length() > 8)
								ret.addException(new EFMTaxonomyInvalidNamespace(this));
						} catch (ParseException p2) {
							ret.addException(new EFMTaxonomyInvalidNamespace(this));
						}
					}
				}
			}
			if (targetUri != null) {
				String myPrefix = getPrefix(targetUri);
				// A prefix for the target namespace that contains "_" is rejected.
				if (myPrefix != null && myPrefix.contains("_")) {
					ret.addException(new EFMTaxonomyInvalidPrefix(this));
				}
			}

			// Embedded linkbases
			if (getTaxonomyRootNode().getExtendedLinks().hasNext()) {
				ret.addException(new EFMTaxonomyContainsEmbeddedLinkbases(this));
			}

			for (XBRLLinkbase lb : GeneralIterable.asIterator(getLinkbases())) {
				if (processor.isInternalAndShallNotBeUsed(lb.getDocumentURI())) {
					ret.addException(new EFMDocumentIsNotInTheListOfStandardTaxonomies(lb.getDocumentURI()));
				}
			}
			if (targetUri != null) {
				int sep = targetUri.indexOf('/', 7);
				if(sep > 0 ) {
					String taxonomyDomain = targetUri.substring(0,sep);
					for (XBRLRoleType rt : GeneralIterable.asIterator(getRoleTypes())) {
						if(!rt.getRoleAndArcroleURI().startsWith(taxonomyDomain)) {
							ret.addException(new EFMTaxonomyContainsInvalidRoleType(this, rt.getRoleAndArcroleURI()));
						}
						XBRLValidationReport validationReport = rt.validate(processor);
						ret.merge(validationReport);
					}
					for (XBRLArcroleType rt : GeneralIterable.asIterator(getArcroleTypes())) {
						if(!rt.getRoleAndArcroleURI().startsWith(taxonomyDomain)) {
							ret.addException(new EFMTaxonomyContainsInvalidArcroleType(this, rt.getRoleAndArcroleURI()));
						}
						XBRLValidationReport validationReport = rt.validate(processor);
						ret.merge(validationReport);
					}
				}
			}
			// Test namespace length and concept declarations
			if (targetUri != null) {
				{//max 255 length URIs
					// The limit counts UTF-8 bytes rather than characters, so a URI with
					// multi-byte characters reaches 255 sooner.
					byte[] targetUriBytes = targetUri.getBytes(Charset.forName("UTF-8"));
					if(targetUriBytes.length > 255) {
						ret.addException(new EFMInvalidURILength(this, targetUri));
					}
				}
				{//max 200 length Element names
					String myPrefix = getPrefix(targetUri);
					Iterator<XMLElementDefinition> cons = getConcepts();
					for (XMLElementDefinition con : GeneralIterable.asIterator(cons)) {
						// Each concept id must equal prefix + "_" + name; for prefix "abc" and
						// name "Revenue" the expected id is "abc_Revenue".
						String conName = myPrefix+"_"+con.getName();
						if(!conName.equals(con.getId())) {
							ret.addException(new EFMInvalidConceptId(con));
						}
						
						byte[] nameBytes = con.getName().getBytes(Charset.forName("UTF-8"));
						if(nameBytes.length > 200) {
							ret.addException(new EFMInvalidTypeOrElementName(this, con.getName()));
						}
					} 
				}
				Iterator<XBRLItem> items = getItems();
				for (XBRLItem item : GeneralIterable.asIterator(items)) {
					// Every item must be nillable and must not carry a typedDomainRef attribute,
					// and abstract items must have a duration period type.
					if(!item.getNillable()) {
						ret.addException(new EFMInvalidNillable(item));
					}
					if(item.getAttribute(XDTProcessor.typedDomainRefQName) != null) {
						ret.addException(new EFMInvalidConceptDefinitionTypedDomainRef(this, item));
					}
					
					if(item.isAbstract() && !item.getPeriodType().equals(XBRLItem.PeriodType.DURATION)) {
						ret.addException(new EFMAbstractItemMustBeDuration(this, item));
					}
					
					// Both directions are enforced: an item in the dimension substitution group
					// must end in "Axis", and a name ending in "Axis" must be in that group.
					// "SegmentAxis" outside the group fails, and so does a dimension item named
					// "Segment".
					if(item.isInSubstitutionGroup(XDTProcessor.dimensionItemQName) && !item.getName().endsWith("Axis") ||
							item.getName().endsWith("Axis") && !item.isInSubstitutionGroup(XDTProcessor.dimensionItemQName)) {
						ret.addException(new EFMDimensionMustEndWithAxis(this, item));
					}
					// Same two-way rule between the hypercube substitution group and names ending
					// in "Table".
					if(item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName) && !item.getName().endsWith("Table") ||
							item.getName().endsWith("Table") && !item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName)) {
						ret.addException(new EFMHypercubeMustEndWithTable(this, item));
					}
					
					// Other items must name the item substitution group exactly; equals rejects a
					// group that only derives from it, unlike the isInSubstitutionGroup tests
					// above.
					if(!item.isInSubstitutionGroup(XDTProcessor.dimensionItemQName) && 
							!item.isInSubstitutionGroup(XDTProcessor.hypercubeItemQName) &&
							!item.getSubstitutionGroup().equals(XBRLItem.substitutionGroup)) {
						ret.addException(new EFMConceptMustBeItemSubstitutionGroup(this, item));
					}
					
					if(item.getName().endsWith("LineItems") && !item.isAbstract()) {
						ret.addException(new EFMLineItemsMustBeAbstract(this, item));
					}
					
					// A domain-item type and a name ending in "Domain" or "Member" must occur
					// together; each direction adds its own error.
					boolean xbrlIsDomainItem = processor.isDerivedFromDomainItemType(item, true);
					if((item.getName().endsWith("Domain") || item.getName().endsWith("Member")) && !xbrlIsDomainItem) {
						ret.addException(new EFMMemberOrDomainInvalidType(this, item));
					}
					
					if(xbrlIsDomainItem && !( item.getName().endsWith("Domain") || item.getName().endsWith("Member")) ) {
						ret.addException(new EFMMemberOrDomainInvalidType(this, item));
					}
					
					// Items of domain-item type must have a duration period type.
					if(processor.isDerivedFromDomainItemType(item, true) && !item.getPeriodType().equals(XBRLItem.PeriodType.DURATION)) {
						ret.addException(new EFMDomainTypePeriodTypeError(this, item));
					}
				}
				
				Iterator<XBRLTuple> tuples = getTuples();
				// Only the first tuple is reported, so a taxonomy with any number of tuples gets
				// one error.
				if(tuples.hasNext()) {
					XBRLTuple tuple = tuples.next();
					ret.addException(new EFMInvalidTaxonomyContainsTuples(this, tuple));
				}
			}
			{//max 200 length types
				// Outside the targetUri check, so global type names are limited to 200 UTF-8 bytes
				// even when there is no namespace.
				Iterator<String> types = getGlobalTypes();
				for (String localName : GeneralIterable.asIterator(types)) {
					byte[] nameBytes = localName.getBytes(Charset.forName("UTF-8"));
					if(nameBytes.length > 200) {
						ret.addException(new EFMInvalidTypeOrElementName(this, localName));
					}
				}
			}

			// The superclass EFM checks are added only for non-standard taxonomies.
			ret.merge(super.validateEFM(processor));
		}
		return ret;
	}
	
	@Override
	protected XBRLValidationReport validateFRTA(QualityProcessor processor) {

		// Always returns an empty report.
		XBRLValidationReport ret = new XBRLValidationReport(getContainer());

		return ret;
	}

	/**
	 * Reads the infoset of the taxonomy root node, after the container infoset has been read.
	 * Nothing is read if the container reported errors or was asked to stop.
	 * 
	 * @throws XBRLValidationException 
	 */
	@Override
	public void readInfoset() throws XBRLValidationException {
		// The container reads its infoset first; any exception already in the container's report,
		// or a stop request, leaves the root node unread.
		getContainer().readInfoset();

		if(getContainer().getValidationReport().getExceptions().hasNext())
			return;

		if(getContainer().shouldStop())
			return;

		// The infosetReaded flag limits the read to once. The reading flag is cleared in finally
		// so a failed read does not leave it set.
		if(!infosetReaded && getTaxonomyRootNode() != null) {
			infosetReaded = true;
			setReadingInfoset(true);
			try {
				getTaxonomyRootNode().readInfoset();
			} finally {
				setReadingInfoset(false);	
			}
		}
	}

	public int getNumberOfItemDeclarations() {
		// Walks the whole iterator, so the cost grows with the number of declarations; returns 0
		// when no root node is loaded.
		Iterator<XBRLItem> items = getItems();
		int i = 0;
		while (items.hasNext()) {
			items.next();
			i++;
		}
		return i;
	}

	public int getNumberOfTupleDeclarations() {
		Iterator<XBRLTuple> items = getTuples();
		int i = 0;
		while (items.hasNext()) {
			items.next();
			i++;
		}
		return i;
	}
	
	/**
	 * Builds the document node to serialize, according to the container serialization method.
	 * 
	 */
	@Override
	public XMLDocumentImpl generateDocNode() throws XBRLSerializationException {
		int serializationMethod = getContainer().getSerializationMethod();
		// Method 2 regenerates the schema from the object model after processRSComment. Method 1
		// returns the original source nodes, which must have been kept, and any other value is an
		// error.
		if(serializationMethod == 2) {
			processRSComment();
			return new XMLDocumentImpl(getDocumentRootNode().generateNode().getPhysicalRoot());
		}
		if(serializationMethod == 1) {
			if(this.oldSchemaNodes  != null) {
				return new XMLDocumentImpl(this.oldSchemaNodes);
			}
			throw new XBRLSerializationException("The DTSContainer is configured to store the original documents. But the source nodes for this document does not exists.");
		}
		throw new XBRLSerializationException("Unable to serialize instance. Unknown instance mode.");
	}

	/**
	 * Delete an import from the taxonomy.
	 * @param imp the import to remove from the taxonomy.
	 */
	public void removeImport(XBRLImport imp) {
		getTaxonomyRootNode().removeImport(imp);
	}

	public void addInclude(XBRLInclude include) {
		XBRLTaxonomyRootNode root = getTaxonomyRootNode();
		root.addInclude(include);
	}

	public boolean removeInclude(XBRLInclude include) {
		XBRLTaxonomyRootNode root = getTaxonomyRootNode();
		return root.removeInclude(include);
	}

	public void addImport(XBRLImport imp) throws XBRLInconsistentDTSException {
		XBRLTaxonomyRootNode rootNode = getTaxonomyRootNode();
		// Any XBRLInconsistentDTSException raised by the root node when adding the import reaches
		// the caller.
		rootNode.addImport(imp);
	}

	@Override
	protected void readElementsWithId() throws XBRLValidationException {
		getTaxonomyRootNode().readElementsWithId();
	}

	@Override
	public String getFriendlyName() {
		URI uri = getDocumentURI();
		if (uri != null) {
			// Shows the URI relative to the container; a document without a URI gets a fixed
			// message instead.
			return String.format(Messages.getString("XBRLTaxonomy.0"), getContainer().getRelativeURI(uri).toString());
		} else {
			return Messages.getString("XBRLTaxonomy.1");
		}
	}
}
