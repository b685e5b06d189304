/*
 * Models an XBRL instance document as a wrapper around an XBRLInstanceRootNode, which holds its
 * contexts, units, facts and extended links. The constructors build an instance from a DTS
 * container, a parsed node, a Source, another document or several merged containers, and they
 * attach the root node and register the instance with the container. discoverDTS follows the
 * schemaRef, linkbaseRef, roleRef, arcroleRef and loc references in document order, and a flag
 * ensures it runs only once. The validation entry points (core, UTR and EFM) hold lock() until
 * release() while they walk contexts, units, facts and links into one XBRLValidationReport.
 * Serialization, optimize, deduplicate and id renaming edit the same root node in place.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMDuplicateFactsInInstance;
import com.elbeno.xbrl.adins.efm.errors.EFMEnglishStandardLabelMissing;
import com.elbeno.xbrl.adins.efm.errors.EFMEntityCentralIndexKeyError;
import com.elbeno.xbrl.adins.efm.errors.EFMEntityCommonStockSharesOutstandingError;
import com.elbeno.xbrl.adins.efm.errors.EFMEntityEntityRegistrantName;
import com.elbeno.xbrl.adins.efm.errors.EFMEqualStartDateAndEndDate;
import com.elbeno.xbrl.adins.efm.errors.EFMEqualStartDateAndInstantDate;
import com.elbeno.xbrl.adins.efm.errors.EFMEquivalentUnits;
import com.elbeno.xbrl.adins.efm.errors.EFMInconsistentDocumentInformationFact60521;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidDate;
import com.elbeno.xbrl.adins.efm.errors.EFMNoRequiredContextsFound;
import com.elbeno.xbrl.adins.efm.errors.EFMNonIdenticalIdentifiersError;
import com.elbeno.xbrl.adins.efm.errors.EFMNonTranslatedContent;
import com.elbeno.xbrl.adins.efm.errors.EFMNonUniqueContextsInInstance;
import com.elbeno.xbrl.adins.efm.errors.EFMNotCompatibleValuesOfDocumentTypeAndParameter;
import com.elbeno.xbrl.adins.efm.errors.EFMRequiredElementIsMissing;
import com.elbeno.xbrl.adins.efm.errors.EFMUnrecognizedDocumentType;
import com.elbeno.xbrl.adins.efm.errors.EFMUnusedContextsAreNotAllowed;
import com.elbeno.xbrl.dts.TwoContexts;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.HasAppName;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSimpleLink;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInterruptedException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTargetIsNotContext;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTargetIsNotFact;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionTargetIsNotUnit;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.sax.DTSDocumentReference;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.TimeUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XBRLParallelValidation;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.xpath.XPathEvaluator;

import org.apache.logging.log4j.Level;

/**
 * Object model representing the XBRL Instance document.
 */
public class XBRLInstance extends XBRLDocument implements Cloneable {
	/**
	 * Binds the xlink prefix to its namespace so that optimize can build the QName of the href
	 * attribute on schemaRef elements.
	 */
	private static final long serialVersionUID = -2713044998406355358L;
	private static NamespaceBinding xlinkNS = new NamespaceBinding("xlink", "http://www.w3.org/1999/xlink");
	/**
	 * QName of xbrl element in the instance document
	 */
	public static final QName docNodeName = new QName("http://www.xbrl.org/2003/instance", "xbrl", "xbrli");
	/**
	 * Internal representation of QName of xbrl element in the instance document
	 */
	public static final StructuredQName sqnDocNodeName = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "xbrl");

	/**
	 * Creates a new instance document based on the given URI
	 *
	 * @param container
	 * 		DTS Container in which the instance willb e created.
	 * @param tentativeURI
	 * 		URI associated to the new instance.
	 * @param cache
	 * 		Cache the object in the container. <code>false</code> only if it is for temporary use.
	 * @param creatingDocument
	 * 		Creating XBRL document
	 * @throws DTSDiscoveryException
	 * 		Exception Thrown on DTS discovery
	 * @see XBRLDocument#createDocument(DTSContainer, URI, String, boolean, XBRLDocument)
	 */
	protected XBRLInstance(DTSContainer container, URI tentativeURI, boolean cache, XBRLDTSDocument creatingDocument) throws DTSDiscoveryException {
		// The tentative URI is turned into the container's URI code before the superclass sees it,
		// so the cache is keyed by that code and not by the raw URI.
		super(container, container.getURICode(tentativeURI), cache, creatingDocument);
		setNodeName(docNodeName);
	}

	/**
	 * Creates a new xbrl as a container of an instance document
	 *
	 * @param container
	 * 		DTS Container in which the instance willb e created.
	 * @param document
	 * 		Document Node of the new Instance Document.
	 * @param cache
	 * 		Cache the object in the container. <code>false</code> only if it is for temporary use.
	 * @throws DTSDiscoveryException
	 * 		Exception Thrown on DTS discovery
	 */
	public XBRLInstance(DTSContainer container, XdmNode document, boolean cache) throws DTSDiscoveryException {
		super(container, document);
		// A node built under a different Saxon configuration than the container's is moved onto
		// the container's configuration first. This constructor can only throw
		// DTSDiscoveryException, so a validation or license failure during that move is wrapped in
		// XBRLRuntimeException.
		if (document.getUnderlyingNode().getConfiguration() != container.getConfiguration().getUnderlyingConfiguration()) {
			try {
				changeConf(container);
			} catch (XBRLValidationException ex) {
				throw new XBRLRuntimeException(ex.getMessage(), ex);
			} catch (LicenseVerificationException e) {
				throw new XBRLRuntimeException(e.getMessage(), new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, "Unknown file inside the DTS of an instance document created form a node object"));
			}
		}
		// Caching happens only after any configuration change, so the container never holds an
		// instance whose nodes belong to a foreign configuration.
		if (cache) {
			container.cachePut(this);
		}
		setNodeName(docNodeName);
	}

	/**
	 * Creates a new xbrl as a container of a not-yet-discovered XBRL Instance document
	 *
	 * @param container
	 * 		DTS Container in which the instance willb e created.
	 */
	public XBRLInstance(DTSContainer container) {
		// Delegates with a null creating document, and that constructor then passes cache = true
		// to its superclass.
		this(container, (XBRLInstance) null);
	}

	/**
	 * Creates an instance from another document. When the source is an instance its root node is cloned or
	 * linked to it.
	 *
	 * @param oldDocument
	 * 		Source document
	 * @param cache
	 * 		Cache the object in the container.
	 */
	@SuppressWarnings("unchecked")
	public XBRLInstance(XMLDocumentURI oldDocument, boolean cache) throws DTSDiscoveryException {
		super(oldDocument, cache);
		// There are two cases when the source is an instance. With no root node yet, the source's
		// root is cloned so that the two instances do not share nodes. With an existing root node,
		// that node is pointed back at the source instance.
		if (oldDocument instanceof XBRLInstance) {
			XBRLInstance sourceInstance = (XBRLInstance) oldDocument;
			XBRLInstanceRootNode targetRootNode = getInstanceRootNode();
			if (targetRootNode == null) {
				XBRLInstanceRootNode src = sourceInstance.getInstanceRootNode();
				if (src != null) {
					XBRLInstanceRootNode clone = src.clone();
					setRootNode(clone);
				}
			} else {
				targetRootNode.setInstance(sourceInstance);
			}
		}
	}

	/**
	 * Creates an instance referencing the root documents of the container or, if none of them is a taxonomy, the
	 * first non-static taxonomy of the container
	 */
	@SuppressWarnings("unchecked")
	public XBRLInstance(DTSContainer container, XBRLInstance creatingDocument) {
		// The superclass caches this instance only when there is no creating document, so helper
		// instances made for another document stay out of the cache.
		super(container, creatingDocument == null);
		XBRLInstanceRootNode targetRootNode = makeRootNode();
		// Records whether any root URI of the container resolved to a taxonomy. If none did, the
		// fallbacks below choose a schema to reference.
		boolean beTaxonomy = false;
		URI rootURI[] = container.getRootURIs();
		for (URI taxonomyURI : rootURI) {
			if (taxonomyURI != null) {
				XMLDocumentURI xmlDocURI = container.cacheGet(taxonomyURI);
				// Every root document that is an XBRLDocument is referenced, whether taxonomy or
				// linkbase. Only a taxonomy counts toward beTaxonomy.
				beTaxonomy |= xmlDocURI instanceof XBRLTaxonomy;
				if (xmlDocURI instanceof XBRLDocument) {
					XBRLDocument taxonomy = (XBRLDocument) xmlDocURI;
					targetRootNode.addXBRLDocument(taxonomy, null);
				}
			}
		}

		// Fallback: reference the first taxonomy whose target namespace has no static URI, which
		// means it is not one of the built-in schemas that XBRL.getStaticURIforNamespace knows.
		if (!beTaxonomy) {
			Iterator<URI> taxonomiesURI = GeneralIterable.asIterator(container.getTaxonomyURIs()).iterator();
			while (taxonomiesURI.hasNext()) {
				URI arcRole;
				URI taxonomyURI = taxonomiesURI.next();
				XBRLTaxonomy taxonomy = container.getTaxonomyByURI(taxonomyURI);
				arcRole = XBRL.getStaticURIforNamespace(taxonomy.getTargetNamespace());
				if (arcRole != null) {
					continue;
				}
				targetRootNode.addXBRLDocument(taxonomy, null);
				// The linkbase URIs are copied into a list before any are removed, because
				// removeXBRLDocument would change the set that the iterator walks.
				Iterator<URI> linkbases = targetRootNode.getXBRLDocuments(XBRLDocument.XBRLDocumentType.LINKBASE);
				LinkedList<URI> suprIntelaps = new LinkedList<URI>();
				Iterator<URI> linkbasesIt = GeneralIterable.asIterator(linkbases).iterator();
				while (linkbasesIt.hasNext()) {
					URI linkbaseURI = linkbasesIt.next();
					suprIntelaps.add(linkbaseURI);
				}

				// Drops the linkbases that the chosen taxonomy already brings into its own DTS.
				// Only references the taxonomy cannot reach remain on the root node.
				for (URI linkbaseURI : suprIntelaps) {
					if(taxonomy.isInDTS(linkbaseURI)){
						XBRLLinkbase linkbase = container.getLinkbaseByURI(linkbaseURI);
						if(linkbase != null) targetRootNode.removeXBRLDocument(linkbase);	
					}
				}
				beTaxonomy = true;
				break;
			}

			// Last fallback when the container has no user taxonomy: reference the base instance
			// schema, but only if the container has already loaded it.
			if (!beTaxonomy) {
				XBRLTaxonomy baseXBRLTaxonomy = container.getTaxonomyByURI(URI.create("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd"));
				if (baseXBRLTaxonomy != null) {
					getInstanceRootNode().addXBRLDocument(baseXBRLTaxonomy, null);
				}
			}
		}

		// The InstanceAdd event is fired only after the root node holds all its references, so
		// listeners see a complete instance.
		container.firePropertyChangeEvent("InstanceAdd", null, this);

	}

	/**
	 * Creates a new instance around the given root node
	 *
	 * @param container
	 * 		DTS Container in which the instance willb e created.
	 * @param node
	 * 		Root node of the new instance
	 */
	private XBRLInstance(DTSContainer container, XBRLInstanceRootNode node) {
		// Used by clone. The given root node is attached as is, and the instance is cached in the
		// container.
		super(container, true);
		setRootNode(node);
	}

	/** {@inheritDoc} */
	@Override
	protected XBRLInstanceRootNode makeRootNode() {
		// Creates a root node bound to this container and installs it through setRootNode, which
		// also points the node back to this instance.
		XBRLInstanceRootNode targetRootNode = XBRLInstanceRootNode.make(getContainer());
		setRootNode(targetRootNode);
		return targetRootNode;
	}

	@Override
	public int hashCode() {
		// The hash comes from the root node, 0 when there is none. equals, by contrast, compares
		// URI codes or node identity.
		XBRLInstanceRootNode root = this.getInstanceRootNode();
		return root == null ? 0 : root.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof XBRLInstance) {
			// Two instances are equal when their document URI codes match, even if their content
			// differs.
			return this.getDocumentURICode().equals(((XBRLInstance) o).getDocumentURICode());
		}
		// Against a plain XMLFragment, equality means the root node is the very same Saxon node.
		return (o instanceof XMLFragment) && (this.getInstanceRootNode()).isSameNodeInfo((NodeInfo) o);
	}

	/**
	 * Creates an instance over the merged DTS of the given containers, referencing the root document of each one
	 *
	 * @param oldContainers
	 * 		Containers to merge
	 */
	public XBRLInstance(DTSContainer[] oldContainers) throws LicenseVerificationException {
		// The merged container is built first. Then the root document of each old container is
		// referenced, in array order.
		this(DTSContainer.mergeDTSs(oldContainers), (XBRLInstance) null);

		for (int i = 0; i < oldContainers.length; i++) {
			DTSContainer oldContainer = oldContainers[i];
			XMLDocumentURI oldDocument = oldContainer.cacheGet(oldContainer.getRootURI());
			if (oldDocument instanceof XBRLDocument) {
				XBRLDocument xbrlDoc = (XBRLDocument) oldDocument;
				try {
					// A root document that the new root node rejects with a runtime error is left
					// out, and the remaining containers are still processed.
					this.getInstanceRootNode().addXBRLDocument(xbrlDoc, null);
				} catch (XBRLRuntimeException ex) {
					// documents that cannot be added are skipped
				}
			}
		}
	}

	public XBRLInstance(DTSContainer container, Source src, boolean dtsdocument) throws SaxonApiException, DTSDiscoveryException {
		super(container, src);
		// The parsed root node must point to this instance before the URI is set or the DTS is
		// read, because those steps go through the instance.
		getInstanceRootNode().setInstance(this);
		setNodeName(docNodeName);
		try {
			// If the Source's system id is not a valid URI, a warning is logged and the document
			// URI is set to null, which lets construction continue.
			setURI(new URI(src.getSystemId()));
		} catch (URISyntaxException ex) {
			if (LogUtils.isEnabledFor(getContainer().log, Level.WARN)) {
				getContainer().log.log(Level.WARN, "While creating an instance document from a Source. " +
					"The SystemID of the Source is not a valid URI. Document URI has been set to null.");
			}
			setURI(null);
		}
		try {
			// getDTSs is called only for the error it may raise. A validation failure becomes
			// DTSDiscoveryException code 13, the code used for the same failure in discoverDTS.
			getInstanceRootNode().getDTSs();
		} catch (XBRLValidationException ex) {
			throw new DTSDiscoveryException(13, ex, getDocumentURI());
		}

		// Unless the document takes part in the DTS, construction stops here, and neither the id
		// index nor the extended links are read.
		if (!dtsdocument) {
			return;
		}

		try {
			readElementsWithId();
		} catch (XBRLValidationException ex) {
			throw new DTSDiscoveryException(13, ex, getDocumentURI());
		}
		getInstanceRootNode().readExtendedLinks();
	}

	/**
	 * Clones the instance root node, or the discovered document when there is no root node.
	 *
	 * @see XMLDocumentURI#clone()
	 */
	@Override
	public XBRLInstance clone() {
		// With a root node, the clone gets a cloned root node and the same modified flag. It is a
		// new instance in the same container.
		XBRLInstanceRootNode xBRLInstanceRootNode = getInstanceRootNode();
		if (xBRLInstanceRootNode != null) {
			XBRLInstanceRootNode _sampAggregatorRootNode = xBRLInstanceRootNode.clone();
			XBRLInstance xBRLInstance = new XBRLInstance(getContainer(), _sampAggregatorRootNode);
			xBRLInstance.setModified(isContentModified());
			return xBRLInstance;
		}
		// Without a root node, the DTS discovery info is cloned, and the new instance is built on
		// the clone's document root, with this instance as its creating document.
		DocumentInfo node = getDTSDiscoveryInfo().clone().getRootNode().getDocumentRoot();
		return new XBRLInstance(getContainer(), new XdmNode(node), this);
	}

	@Override
	public void clear() throws Throwable {
		{
			// The root node is cleared before the superclass state, so the root node never
			// outlives the document that holds it.
			XMLFragment xMLFragment = getInstanceRootNode();
			if (xMLFragment != null) {
				xMLFragment.clear();
			}
		}
		super.clear();
	}

	/**
	 * @return Returns {@link XBRLDocumentType#INSTANCE}
	 */
	@Override
	public XBRLDocumentType getDTSDocumentType() {
		return XBRLDocumentType.INSTANCE;
	}

	/**
	 * <p/>
	 * It checks that the document id is for a fact. It allows to unify the return of {@link #getContextById(String)}
	 * and {@link #getUnitById(String)}
	 *
	 * @param id
	 * 		Id to check
	 * @return The fact pointed by the id
	 * @throws XBRLValidationException
	 */
	public XBRLFact getFactById(String id) throws XBRLValidationException {
		// Looks the id up only in the element-by-id index. An id that is absent, or that names a
		// context or unit, raises TargetIsNotFact, whereas getContextById and getUnitById return
		// null for an absent id.
		Object xmlFragment = getElementsById().get(id);
		if (xmlFragment instanceof XBRLFact) {
			return (XBRLFact) xmlFragment;
		}
		throw new XBRLValidationExceptionTargetIsNotFact(this, id, (NodeInfo) xmlFragment);
	}

	public XBRLInstanceRootNode getInstanceRootNode() {
		// The cast holds because every root node that this class installs is an
		// XBRLInstanceRootNode.
		return (XBRLInstanceRootNode) getDocumentRootNode();
	}

	public void setRootNode(XBRLInstanceRootNode rootNode) {
		super.setRootNode(rootNode);
		// The back reference is set on every non-null root. For a dynamic document,
		// getElementsById is also called so the id index reflects the new root at once.
		if (rootNode != null) {
			rootNode.setInstance(this);
			if (isDynamic()) {
				getElementsById();
			}
		}
	}

	public void merge(XBRLInstance aggregator) {
		// Merging happens inside the root node. The node name is reset afterwards so the root
		// stays xbrli:xbrl whatever the merge did.
		getInstanceRootNode().merge(aggregator);
		setNodeName(docNodeName);
	}

	private XBRLInstance(DTSContainer container, XdmNode oldDocument, XBRLDocument creatingDocument) {
		// Raw constructor used by makeXBRLDTSDocument. It does no caching and no root node set-up
		// of its own.
		super(container, oldDocument, creatingDocument);
	}

	@Override
	protected XBRLInstance makeXBRLDTSDocument(DTSContainer newOne, XdmNode oldDocument, XBRLDocument creatingDocument) {
		// Builds the copy of a document for another container. When the creating document is an
		// instance with a root node, that root is marked as its own root document. The old root
		// element found under the copied node is linked to the new document and receives the
		// creating root's history.
		XBRLInstance doc = new XBRLInstance(newOne, oldDocument, creatingDocument);
		{
			if (creatingDocument instanceof XBRLInstance) {
				XBRLInstanceRootNode irn = ((XBRLInstance) creatingDocument).getInstanceRootNode();
				if (irn != null) {
					irn.setRootDocument(creatingDocument);
					NodeInfo underlyingNode = oldDocument.getUnderlyingNode();
					if (underlyingNode instanceof DocumentImpl) {
						ElementImpl oldRoot = ((DocumentImpl) underlyingNode).getDocumentElement();
						if (oldRoot instanceof XBRLInstanceRootNode) {
							XBRLInstanceRootNode oldRootNode = (XBRLInstanceRootNode) oldRoot;
							oldRootNode.setRootDocument(doc);
							oldRootNode.copyHistory(irn);
						}
					}
				}
			}
		}

		return doc;
	}

	/**
	 * <p/>
	 * Optimize one XBRL instance document.
	 * <p/>
	 * For every context or unit that no fact refers to, the elements of its parent are reset. Optionally an
	 * xsi:schemaLocation attribute is written for the referenced taxonomies.
	 *
	 * @param taxonomiesName
	 * 		<code>false</code> - Do not set the schema location of the Taxonomies referenced.<br/>
	 * 		<code>true</code> - Set the schema location and rewrite the schemaRef references.
	 * @param absoluteOrRelative
	 * 		<code>false</code> - Absolute references are written<br/>
	 * 		<code>true</code> - References relative to the instance document URI are written.
	 */
	public void optimize(DTSContainer targetContainer, boolean absoluteOrRelative, boolean taxonomiesName) {
		XdmNode node = this.getDocument();
		XMLDocumentImpl impl;
		try {
			impl = new XMLDocumentImpl(node);

			// The evaluator uses the root node as its namespace context, so the _rs__xbrli and
			// _rs__link prefixes in the expressions below are resolved there.
			XPathEvaluator xpath = new XPathEvaluator(getContainer().getConfiguration().getUnderlyingConfiguration());
			xpath.setNamespaceContext(getInstanceRootNode());

			Object expr1;
			List contexts = (List) xpath.evaluate("/_rs__xbrli:xbrl/_rs__xbrli:context", impl.getDocumentImpl(), XPathConstants.NODESET);
			if (!contexts.isEmpty()) {
				Iterator it1 = contexts.iterator();
				while (it1.hasNext()) {
					XMLFragment context = (XMLFragment) it1.next();
					String id = context.getId();
					// The context id is placed between double quotes inside the XPath, so an id
					// containing a double quote would make the expression invalid.
					// schema-element(_rs__xbrli:item) matches every element in the item
					// substitution group.
					expr1 = xpath.evaluate("count(/_rs__xbrli:xbrl//schema-element(_rs__xbrli:item)[@contextRef=\"" + id + "\"])", impl.getDocumentImpl(), XPathConstants.NUMBER);
					double count = ((Double) expr1).doubleValue();
					// A count of exactly zero means no item names the context. Example: with items
					// referring only to c1 and c2, a third context c3 gets count 0 and its parent
					// root node is reset.
					if (count == 0.0) {
						XBRLInstanceRootNode xBRLInstanceRootNode = (XBRLInstanceRootNode) context.getParentXBRL();
						xBRLInstanceRootNode.resetElements();
					}
				}
			}
			List units = (List) xpath.evaluate("/_rs__xbrli:xbrl/_rs__xbrli:unit", impl.getDocumentImpl(), XPathConstants.NODESET);
			if (!units.isEmpty()) {
				Iterator it1 = units.iterator();
				while (it1.hasNext()) {
					XMLFragment unit = (XMLFragment) it1.next();
					String id = unit.getId();
					// Same test as for contexts, applied to unitRef. Only units that no item
					// references lead to a reset.
					expr1 = xpath.evaluate("count(/_rs__xbrli:xbrl//schema-element(_rs__xbrli:item)[@unitRef=\"" + id + "\"])", impl.getDocumentImpl(), XPathConstants.NUMBER);
					double count = ((Double) expr1).doubleValue();
					if (count == 0.0) {
						XBRLInstanceRootNode xBRLInstanceRootNode = (XBRLInstanceRootNode) unit.getParentXBRL();
						xBRLInstanceRootNode.resetElements();
					}
				}
			}
			// Builds xsi:schemaLocation as space-separated pairs of target namespace and location,
			// one pair for each schemaRef with a non-empty href, and rewrites each schemaRef href
			// to the same location.
			if (taxonomiesName) {
				NamespaceBinding nsb = new NamespaceBinding("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				Object expr1000 = xpath.evaluate("/_rs__xbrli:xbrl", impl.getDocumentImpl(), XPathConstants.NODE);
				XMLFragment rootXbrl = (XMLFragment) expr1000;
				rootXbrl.addNamespace(nsb);
				StringBuilder schemaLocation = new StringBuilder();
				Object expr2000 = xpath.evaluate("/_rs__xbrli:xbrl/_rs__link:schemaRef", impl.getDocumentImpl(), XPathConstants.NODESET);
				if (!((List) expr2000).isEmpty()) {
					Iterator it2000 = ((List) expr2000).iterator();
					while (it2000.hasNext()) {
						XMLFragment schemaRef = (XMLFragment) it2000.next();
						String href = schemaRef.getAttributeValue(new QName(xlinkNS.getURI(), "href", xlinkNS.getPrefix()));
						if (href != null && href.length() > 0) {
							// The href is resolved against the nearest xml:base or the document
							// base. Example: href a.xsd in a document based at dir/i.xml resolves
							// to dir/a.xsd, and in relative mode it is written back as a.xsd.
							URI absoluteURI = resolveAgainstBase(schemaRef, href);
							XBRLTaxonomy taxonomy = targetContainer.getTaxonomyByURI(absoluteURI);
							schemaLocation.append(taxonomy.getTargetNamespace());
							schemaLocation.append(' ');
							if (absoluteOrRelative) {
								// Relative mode relativizes the taxonomy URI against this
								// instance's URI. URI.relativize only strips a common prefix, so a
								// taxonomy outside the instance's directory stays absolute.
								URI relativeURI = getDocumentURI().relativize(taxonomy.getDocumentURI());
								String relativeString = relativeURI.toString();
								schemaLocation.append(relativeString);
								schemaRef.addAttribute(XBRLSimpleLink.href, relativeString);
							} else {
								schemaLocation.append(taxonomy.getDocumentURI().toString());
								schemaRef.addAttribute(XBRLSimpleLink.href, taxonomy.getDocumentURI().toString());
							}
						}
					}
				}
				// The attribute is written even when no schemaRef produced a pair, and then its
				// value is empty.
				rootXbrl.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "xsi"), schemaLocation.toString());
			}
		} catch (XPathExpressionException e) {
			// XPath and URI errors are only printed. The edits already made to contexts, units or
			// schemaRefs are kept.
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	private URI resolveAgainstBase(XMLFragment schemaRef, String href) throws URISyntaxException {
		// Uses java.net.URI.resolve against the base that findBaseURI returns.
		return findBaseURI(schemaRef).resolve(href);
	}

	/**
	 * Returns the nearest xml:base of the element or its ancestors, or the base URI of the document
	 */
	private URI findBaseURI(XMLFragment schemaRef) throws URISyntaxException {
		// Walks up from the element. The first xml:base met is used exactly as written, without
		// resolving it against outer bases. At the document node its base URI is used, and null
		// comes back when the parent is neither an element nor a document.
		String base = schemaRef.getAttributeValue(new QName("http://www.w3.org/XML/1998/namespace", "base",
			"xml"));
		if (base != null) {
			return new URI(base);
		}
		NodeImpl parent = schemaRef.getParent();
		if (parent instanceof XMLFragment) {
			return findBaseURI((XMLFragment) parent);
		}
		if (parent instanceof DocumentImpl) {
			DocumentImpl documentImpl = (DocumentImpl) parent;
			return new URI(documentImpl.getBaseURI());
		}
		return null;
	}

	@Override
	public String getDTSDocumentTypeName() {
		return Messages.getString("XBRLReport");
	}

	/**
	 * Generate the XML node out of the document. According to the serialization method:
	 * <ul>
	 * <li><b>2</b> The node is generated from the processed document with new header comments.</li>
	 * <li><b>1</b> Returns a wrapper of the original source nodes. If they do not exist an Exception is
	 * thrown.</li>
	 * </ul>
	 *
	 * @return The document node.
	 */
	@Override
	public XMLDocumentImpl generateDocNode() throws XBRLSerializationException {
		// Serialization method 2 regenerates the tree from the object model. The old header
		// comments are removed and a fresh block from prepareComments is inserted, so repeated
		// serialization never stacks comment blocks.
		if (getContainer().getSerializationMethod() == 2) {
			removeComments();
			setComments(prepareComments("XBRL Report (Instance)")); //$NON-NLS-1$
			return new XMLDocumentImpl(this.getDocumentRootNode().generateNode().getPhysicalRoot());
		} else if (getContainer().getSerializationMethod() == 1) {
			// Method 1 returns the source nodes kept from parsing. An instance built in memory has
			// none, so serializing it in this mode fails.
			if (oldSchemaNodes != null) {
				return new XMLDocumentImpl(oldSchemaNodes);
			} else {
				throw new XBRLSerializationException("The DTSContainer is configured to store the original documents. But the source nodes for this document does not exists.");
			}
		} else {
			throw new XBRLSerializationException("Unable to serialize instance. Unknown instance mode.");
		}
	}

	/**
	 * Builds the header comments of a serialized instance document
	 *
	 * @param title
	 * 		Description of the document used in the first comment
	 * @return The comment lines
	 * @throws XBRLSerializationException
	 * 		If the license information cannot be read
	 */
	public static Collection<String> prepareComments(String title) throws XBRLSerializationException {
		List<String> comments = new LinkedList<String>();
		String a_01 = " " + title + " generated using Acme Filings Ltd. Software "; //$NON-NLS-1$
		String a_02 = " http://www.acmefilings.example "; //$NON-NLS-1$
		String a_03 = String.format(" Software (C) 2008-%1$tY Acme Filings Ltd. All rights reserved ", new GregorianCalendar()); //$NON-NLS-1$
		String a_04;
		{
			StringBuilder ver = new StringBuilder();
			ver.append(" ");
			Object application = AppContext.getApplication();
			// The application name is added only when the running application implements
			// HasAppName. Otherwise the line starts directly with the version.
			if (application instanceof HasAppName) {
				ver.append(Messages.getString("XBRLInstance.Comment.appName")).append(": ").append(((HasAppName) application).getApplicationName()).append(" - ");
			}
			ver.append("Version: ").append("20.26.1.1488").append(" ");
			a_04 = ver.toString();
		}
		String a_06;
		boolean evaluationLicense;
		try {
			// The licensee name and company are required here. A license read failure aborts
			// serialization with XBRLSerializationException, unlike the optional reads in the
			// warning block below.
			a_06 = " License issued to: "+ Platform.getVerifier().getFeature("Name") +" at "+Platform.getVerifier().getFeature("Company")+" ";
			evaluationLicense = !Platform.getVerifier().isProductionLicense();
		} catch (LicenseVerificationException e) {
			throw new XBRLSerializationException("File cannot be serialized due to problems with the license file", e);
		}

		comments.add(a_01);
		comments.add(a_02);
		comments.add(a_03);
		comments.add(a_04);
		comments.add(a_06);
		// evaluation licenses get a warning block
		if (evaluationLicense) {
			String b_01 = " - - - - - - - - BEGINNING OF WARNING - - - - - - - - ";
			String b_02 = " According to the license terms, it is not legal to use evaluation ";
			String b_03 = " licenses for the creation of instance documents that will be sent ";
			String b_04 = " outside the testing environment. ";
			String b_05 = " Because this is an evaluation license, this document cannot be sent to any regulator. ";
			String b_06 = " Sending this document to a regulator may become into infringements ";
			String b_07 = " of the evaluation license terms and the company submiting the report may ";
			String b_08 = " be prosecuted.";
			String b_09 = " This warning message does not exist in production licenses of Acme Filings products. ";
			String b_token = null;
			// Each feature is read on its own and a failure leaves it null, so one unreadable
			// feature does not remove the others from the warning.
			try {
				b_token = Platform.getVerifier().getFeature("Ctoken");
			} catch (LicenseVerificationException e) {
				//do nothing
			}
			String b_name = null;
			try {
				b_name = Platform.getVerifier().getFeature("Name");
			} catch (LicenseVerificationException e) {
				//do nothing
			}
			String b_company = null;
			try {
				b_company = Platform.getVerifier().getFeature("Company");
			} catch (LicenseVerificationException e) {
				//do nothing
			}
			// Joins whatever features were read. Example: token T, name N and company C give
			// "License token: T Name: N at C". With only a company C the result is just "C",
			// because the " at " separator is added only after earlier text.
			StringBuilder _b_tokent = new StringBuilder();
			if (b_token != null) {
				_b_tokent.append("License token: ");
				_b_tokent.append(b_token);
			}
			if (b_name != null) {
				if (_b_tokent.length() > 0) {
					_b_tokent.append(" ");
				}
				_b_tokent.append("Name: ").append(b_name);
			}
			if (b_company != null) {
				if (_b_tokent.length() > 0) {
					_b_tokent.append(" at ");
				}
				_b_tokent.append(b_company);
			}
			String b_tokenId = " Evaluation license token ID: " + _b_tokent.toString();
			String b_15 = " - - - - - - - - END OF WARNING - - - - - - - - ";

			comments.add(b_01);
			comments.add(b_02);
			comments.add(b_03);
			comments.add(b_04);
			comments.add(b_05);
			comments.add(b_06);
			comments.add(b_07);
			comments.add(b_08);
			comments.add(b_09);
			comments.add(b_tokenId);
			comments.add(b_15);
		} else {
			comments.add(" This document has been created with a valid production license ");
		}
		return comments;
	}

	/** {@inheritDoc}*/
	@Override
	public boolean setURI(URI tentativeDocURI) throws DTSDiscoveryException {
		// A changed URI marks the document as modified. The container's root URI is set only when
		// it has none yet, so the first instance that receives a URI becomes the container root.
		boolean changed = super.setURI(tentativeDocURI);
		if (changed) {
			setModified(true);
		}
		DTSContainer container = getContainer();
		if (container.getRootURI() == null) {
			container.setRootURI(tentativeDocURI);
		}
		return changed;
	}

	/**
	 * Set before any discovery work, so a recursive discoverDTS call that returns to this instance
	 * through a child document stops at once. The flag stays true even if discovery throws.
	 */
	private boolean bDtsDiscovered = false;

	@Override
	public void discoverDTS(XBRLDTSDocument discoveringDocument) throws DTSDiscoveryException, LicenseVerificationException {
		if (bDtsDiscovered) {
			return;
		}
		bDtsDiscovered = true;
		try {
			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				URI tentativeURI1 = getDocumentURI();
				if (tentativeURI1 == null) {
					tentativeURI1 = URI.create("");
				}
				getContainer().log.log(Level.DEBUG, "Processing " + tentativeURI1.toString() + " Loading schemas");
			}

			// When SAX discovery info (ddInfo) exists, references are followed in document order
			// from that info. Otherwise the root node walks its own references.
			if (ddInfo != null) {
				doDTSFilesInDocumentOrder();
			} else {
				getInstanceRootNode().discoverDTS(discoveringDocument);
			}
			// schemaLocation hints are processed only after the explicit references, so documents
			// referenced both ways are already known by then.
			processSchemaLocation(discoveringDocument);

			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				getContainer().log.log(Level.DEBUG, "End of DTS processing");
			}

		} catch (XBRLValidationException xve) {
			URI tentativeURI1 = getDocumentURI();
			if (tentativeURI1 == null) {
				tentativeURI1 = URI.create("");
			}
			// Validation failures during discovery become DTSDiscoveryException code 13 carrying
			// the document URI. An empty URI is used when the instance has no URI yet.
			throw new DTSDiscoveryException(13, xve, tentativeURI1);
		} catch (XBRLRuntimeException xre) {
			throw xre;
		}
	}

	private void doDTSFilesInDocumentOrder() throws DTSDiscoveryException, LicenseVerificationException{
		XMLDocumentURI child = null;
		// Each target URI is handled once, so a second reference to the same document, of any
		// type, is skipped.
		Set<URI> imported = new HashSet<URI>();
		try {
			boolean isMissingRequiredSchemaRef = true;
			for(DTSDocumentReference ref:this.ddInfo.getDtsChildrenDocuments()){
				URI target = ref.getTargetDocument();
				if(imported.contains(target)){
					continue;
				}else{
					imported.add(target);
				}
				// Only the listed reference types load a document. In the default case, continue
				// skips the loop iteration and not just the switch. A schemaRef also clears the
				// missing-schemaRef flag.
				switch (ref.getType()){
				case LINKBASEREF:
				case LOC:
				case ARCROLEREF:
				case ROLEREF:
					break;
				case SCHEMAREF:
					isMissingRequiredSchemaRef = false;
					break;
				default:
					continue;
				}
				child = XBRLDocument.createDocument(getContainer(), target, null, true, this);
				if(child != null){
					addChild(child);
					if (child instanceof XBRLDocument) {
						// A schemaRef must resolve to a taxonomy. When it resolves to another XBRL
						// document, error code 6 is raised with both URIs made relative to the
						// container.
						if((!(child instanceof XBRLTaxonomy)) && ref.getType() == DTSDocumentReference.ReferenceType.SCHEMAREF){
							URI tentative = getDocumentURI();
							if (tentative == null) {
								tentative = URI.create("");
							}
							throw new DTSDiscoveryException(6, getContainer().getRelativeURI(tentative).toString(),
									getContainer().getRelativeURI(ref.getTargetDocument()));
						}
						((XBRLDocument)child).addParent(this);
						if (child instanceof XBRLTaxonomy) {
							XBRLTaxonomy taxonomy = (XBRLTaxonomy) child;
							// Records each taxonomy reached directly from the instance as
							// top-level schema usage in the container.
							getContainer().collectTopLevelSchemaUsage(getDocumentURI(), taxonomy.getTargetNamespace(), taxonomy.getDocumentURI(), true);
						}
						// Referenced instances are added as children but not discovered
						// recursively from here.
						if (!(child instanceof XBRLInstance)) {
							child.discoverDTS(this);
						}
					}
				}
			}
			// An instance with no schemaRef at all fails with code 8 after every other reference
			// has been processed.
			if(isMissingRequiredSchemaRef){
				throw new DTSDiscoveryException(8, Messages.getString("XBRLInstance.NoSchemaRef"));
			}
		} catch (XBRLRuntimeException xre) {
			// Interruptions pass through unchanged so that cancelling is not reported as a
			// discovery error.
			if(xre instanceof XBRLInterruptedException){
				throw xre;	// interruptions are rethrown unchanged
			}
			// Code 510 wraps a DTSDiscoveryException as the cause of its validation exception, and
			// that cause is rethrown directly. Any other runtime error becomes code 10.
			if(xre.getCode() == 510){
				throw (DTSDiscoveryException)xre.getValidationException().getCause();
			}
			URI tentative = getDocumentURI();
			if (tentative == null) {
				tentative = URI.create("");
			}
			DTSDiscoveryException dde;
			dde = new DTSDiscoveryException(10, xre.getValidationException(), this, tentative.toString());
			throw dde;
		}
	}

	@Override
	protected XBRLValidationReport validateEFM(final EFMProcessor p) {
		// A pluggable check on a single fact. It is used for the standard required-context test
		// and for the chained amendment rule.
		abstract class Rule {
			abstract boolean evaluateRule(XBRLFactItem fact);
		}

		/* A fact the document type requires, with the rule it has to satisfy */
		class RequiredFact {
			XBRLInstance instance;
			QName factElementName;
			Rule rule;
			int efmRule;

			RequiredFact(XBRLInstance instance, QName factElementName, Rule rule, int efmRule) {
				this.instance = instance;
				this.factElementName = factElementName;
				this.rule = rule;
				this.efmRule = efmRule;
			}

			boolean evaluate() {
				XBRLFactItem fact = instance.getEFMFact(factElementName);
				if (fact == null) {
					return false;
				}
				return rule == null || rule.evaluateRule(fact);
			}
		}
		// The instance stays locked for the whole EFM pass and is released in finally, even when a
		// check throws.
		lock();
		try {
			XBRLValidationReport vr = new XBRLValidationReport(p.getContainer());
			HashSet<String> entities = new HashSet<String>();
			HashSet<XBRLContext> equalContext = new HashSet<XBRLContext>();
			HashSet<TwoContexts> duplicateContexts = new HashSet<TwoContexts>();
			int hsContextsCount = 0;
			Vector<XBRLContext> notReferencedContexts = new Vector<XBRLContext>();
			HashSet<XBRLContext> hsRequiredContextsDuration = new HashSet<XBRLContext>();
			HashSet<XBRLContext> hsRequiredContextsInstant = new HashSet<XBRLContext>();

			// Accepts a fact only when its context is a required context, meaning a context
			// without a segment that is either a bounded duration or an instant. Only then does it
			// apply the chained rule, if one is set.
			class StandardRule extends Rule {
				Rule furtherRule;

				StandardRule(Rule furtherRule) {
					this.furtherRule = furtherRule;
				}

				@Override
				boolean evaluateRule(XBRLFactItem fact) {
					if (hsRequiredContextsDuration.contains(fact.getContext()) || hsRequiredContextsInstant.contains(
							fact.getContext())) {
						if (furtherRule != null) {
							return furtherRule.evaluateRule(fact);
						} else {
							return true;
						}
					}
					return false;
				}
			}

			StandardRule standardRule = new StandardRule(null);

			//first of all, get the DocumentType fact
			String deiNS = "";
			XMLElementDefinition documentTypeConcept = null;
			for (String dei : p.getDEIVersions()) {
				documentTypeConcept = getContainer().getConcept(new QName(dei, "DocumentType"));
				if (documentTypeConcept != null) {
					deiNS = dei;
					break;
				}
			}
			XBRLFactNonNumeric documentType = null;
			if (documentTypeConcept != null && documentTypeConcept instanceof XBRLItem) {
				Iterator<XBRLFactItem> factsIt = getInstanceRootNode().getItems((XBRLItem) documentTypeConcept);
				boolean en_us = false;
				XBRLFactNonNumeric withoutSegment = null;
				// Chooses the DocumentType fact. Among facts without a segment, the first one
				// found is kept, an en-US fact replaces a non-en-US one, and two en-US facts make
				// the choice ambiguous. Example: French then en-US gives the en-US fact, while two
				// en-US facts give null, which is later reported as a missing DocumentType.
				while (factsIt.hasNext()) {
					XBRLFactNonNumeric fact = (XBRLFactNonNumeric) factsIt.next();
					XBRLSegment seg = fact.getContext().getEntity().getSegment();
					if (seg == null || seg.isEmpty()) {
						if (documentType == null) {
							documentType = fact;
						} else {
							if (!"en-US".equals(p.getEFMLang(documentType)) && "en-US".equals(p.getEFMLang(fact))) {
								documentType = fact;
							} else if ("en-US".equals(p.getEFMLang(documentType)) && "en-US".equals(p.getEFMLang(fact))) {
								en_us = true;
								documentType = null;
								break;
							}
						}
					} else {
						// Segmented facts are only a fallback. The last one seen is used, and only
						// when no fact without a segment was chosen and the search was not left
						// ambiguous.
						withoutSegment = fact;
					}
				}
				if (documentType == null && !en_us && withoutSegment != null) {
					documentType = withoutSegment;
				}
			}
			String documentTypeStr = null;
			if (documentType != null) {
				documentTypeStr = documentType.getStringValue();
			}
			// Document types that get the date-collision checks, the required-context check and
			// the check that submissionType matches.
			HashSet<String> hsDocTypes = new HashSet<String>();
			hsDocTypes.add("20-F");
			hsDocTypes.add("40-F");
			hsDocTypes.add("10-Q");
			hsDocTypes.add("10-K");
			hsDocTypes.add("10");
			hsDocTypes.add("N-CSR");
			hsDocTypes.add("N-Q");
			hsDocTypes.add("N-CSRS");
			// Document types for which EntityCommonStockSharesOutstanding facts are collected and
			// checked against the required instant contexts.
			HashSet<String> hsForContextTypes = new HashSet<String>();
			hsForContextTypes.add("10-K");
			hsForContextTypes.add("10-Q");
			hsForContextTypes.add("20-F");
			hsForContextTypes.add("10-KT");
			hsForContextTypes.add("10-QT");
			hsForContextTypes.add("40-F");
			String submissionTypeStr = null;
			Object submissionType = p.getParameterValue("submissionType");
			if (submissionType != null) {
				submissionTypeStr = submissionType.toString();
			}
			// A DocumentType that differs from the submissionType parameter is reported only when
			// both values are in hsDocTypes. Other pairs, such as 8-K against 10-K, pass here.
			if (documentTypeStr != null && submissionTypeStr != null && !documentTypeStr.equals(submissionTypeStr)) {
				if (hsDocTypes.contains(documentTypeStr) && hsDocTypes.contains(submissionTypeStr)) {
					vr.addException(new EFMNotCompatibleValuesOfDocumentTypeAndParameter(documentTypeStr, submissionTypeStr));
				}
			}
			// Dates already seen, in context order, used to find start dates that equal an earlier
			// end or instant date, and the reverse.
			HashSet<GregorianCalendar> periodStarts = new HashSet<GregorianCalendar>();
			HashSet<GregorianCalendar> periodEnds = new HashSet<GregorianCalendar>();
			HashSet<GregorianCalendar> instantDates = new HashSet<GregorianCalendar>();
			HashSet<XMLFragment> processedDTSConcepts = new HashSet<XMLFragment>();

			//Context Processing
			Iterator<XBRLContext> contexts = getInstanceRootNode().getContexts();
			while (contexts.hasNext()) {
				XBRLContext context = contexts.next();
				// all contexts must share the same entity identifier
				XBRLValidationReport contextReport = context.validate(p);
				vr.merge(contextReport);
				// Every context identifier is collected, and the set is checked for a size of
				// exactly one after the loop.
				entities.add(context.getEntity().getIdentifier());

				// Counts contexts while equalContext keeps one representative of each equalsEFM
				// class. Any gap between the two counts means at least one duplicate, and the
				// duplicate pairs are collected for the report.
				hsContextsCount++;
				boolean hasEqual = false;
				for (XBRLContext prevC : equalContext) {
					if (equalsEFM(context, prevC)) {
						duplicateContexts.add(new TwoContexts(context, prevC));
						hasEqual = true;
						break;
					}
				}
				if (!hasEqual) {
					equalContext.add(context);
				}

				// XPath test for contexts that no contextRef attribute anywhere in the document
				// names. The id is placed between double quotes in the expression.
				if (getInstanceRootNode().getXPath().evaluateBoolean("not(some $i in //@contextRef satisfies ($i eq \"" + context.getId() + "\"))")) {
					notReferencedContexts.add(context);
				}

				/* Contexts without segment are the required contexts for the 6.5.20 rule */
				XBRLSegment segment = context.getEntity().getSegment();
				// A forever period is excluded even though it counts as a duration, so only
				// bounded durations become required duration contexts.
				if (segment == null || segment.isEmpty()) {
					XBRLPeriod prov = context.getPeriod();
					if (prov.isDuration() && !prov.isForever()) {
						hsRequiredContextsDuration.add(context);
					}
				}
				if (segment == null || segment.isEmpty()) {
					XBRLPeriod prov = context.getPeriod();
					if (prov.isInstant()) {
						hsRequiredContextsInstant.add(context);
					}
				}

				/* For these document types a start date may not be equal to the end date or instant of another
				 * context */
				if (documentTypeStr != null && hsDocTypes.contains(documentTypeStr)) {
					XBRLPeriod prov = context.getPeriod();
					if (prov.isDuration() && !prov.isForever()) {
						GregorianCalendar startDate = prov.getRawGregorianCalendarDate(XBRLPeriod.DATE_START);
						if (periodEnds.contains(startDate)) {
							vr.addException(new EFMEqualStartDateAndEndDate(startDate.getTime(), context));
						}

						if (instantDates.contains(startDate)) {
							vr.addException(new EFMEqualStartDateAndInstantDate(startDate.getTime(), context));
						}
						// The start is added before the loop below, so the loop also compares this
						// context's end with its own start.
						periodStarts.add(startDate);

						GregorianCalendar endDate = prov.getRawGregorianCalendarDate(XBRLPeriod.DATE_END);
						if (periodStarts.contains(endDate)) {
							vr.addException(new EFMEqualStartDateAndEndDate(endDate.getTime(), context));
						}
						// Flags the context when its end date falls after any recorded start, its
						// own included, by less than one minute. Equal dates are not flagged here
						// because after() is false for them.
						Iterator<GregorianCalendar> previousStartDatesIterator = periodStarts.iterator();
						while (previousStartDatesIterator.hasNext()) {
							GregorianCalendar previousStartDate = previousStartDatesIterator.next();
							GregorianCalendar currentStartDate = (GregorianCalendar) previousStartDate.clone();
							GregorianCalendar currentEndDate = (GregorianCalendar) endDate.clone();
							if (currentEndDate.after(currentStartDate)) {
								if (TimeUtils.calculateDuration(currentStartDate, currentEndDate).isShorterThan(TimeUtils.createDuration("PT1M"))) {
									vr.addException(new EFMInvalidDate(context));
								}
							}
						}
						periodEnds.add(endDate);
					} else if (prov.isInstant()) {
						GregorianCalendar instantdate = prov.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
						if (periodStarts.contains(instantdate)) {
							vr.addException(new EFMEqualStartDateAndInstantDate(instantdate.getTime(), context));
						}
						instantDates.add(instantdate);
					}
				}

				/* Members used in segments need labels and presentation */
				XBRLSegment ent_seg = context.getEntity().getSegment();
				// For every explicit member in the segment, the member concept needs an English
				// standard label, one label per role and language, and valid presentation networks
				// and preferred labels. processedDTSConcepts is shared with the later fact loop.
				if (ent_seg != null) {
					for (XMLFragment dm : GeneralIterable.asIterator(ent_seg.getElements())) {
						if (dm.getNodeName().equals(XDTProcessor.explicitMemberContainerQName)) {
							QName qn = dm.getQNameValue();
							XMLElementDefinition concept = getContainer().getConcept(qn);
							if (concept != null) {
								if (p.getEnglishStandardLanguage(concept) == null) {
									vr.addException(new EFMEnglishStandardLabelMissing(dm));
								}
								vr.merge(p.validateOneLabelPerRoleAndLang(concept));
								vr.merge(p.validatePresentationNetworks(concept));
								vr.merge(p.validatePresentationPreferredLabels(concept, processedDTSConcepts));
							}
						}
					}
				}
			}
			// Fires for zero contexts as well as for more than one distinct entity identifier.
			if (entities.size() != 1) {
				vr.addException(new EFMNonIdenticalIdentifiersError(entities));
			}
			if (hsContextsCount != equalContext.size()) {
				vr.addException(new EFMNonUniqueContextsInInstance(duplicateContexts));
			}
			if (notReferencedContexts.size() > 0) {
				vr.addException(new EFMUnusedContextsAreNotAllowed(notReferencedContexts));
			}
			if (documentTypeStr != null && hsDocTypes.contains(documentTypeStr)) {
				// For the hsDocTypes forms, at least one context without a segment, either bounded
				// duration or instant, must exist.
				if (hsRequiredContextsDuration.size() + hsRequiredContextsInstant.size() == 0) {
					vr.addException(new EFMNoRequiredContextsFound());
				}
			}

			// Maps each DocumentType value to the facts it requires. efmRule 6520 reports a
			// missing fact as an exception, and 6521 reports it as an inconsistency.
			Hashtable<String, Vector<RequiredFact>> requiredFactsByDocType = new Hashtable<String, Vector<RequiredFact>>();

			Vector<RequiredFact> commonRequiredFacts = new Vector<RequiredFact>();
			commonRequiredFacts.add(new RequiredFact(this, new QName(deiNS, "DocumentType"), standardRule, 6520));

			commonRequiredFacts.add(new RequiredFact(this, new QName(deiNS, "DocumentPeriodEndDate"), standardRule, 6520));

			// For a true AmendmentFlag, an AmendmentDescription fact must exist, and for a false
			// flag none may exist. Because the rule is wrapped in StandardRule below, the flag
			// itself must also sit in a required context.
			class AmendmentFlagRuleClass extends Rule {
				String deiNS;

				AmendmentFlagRuleClass(String dei) {
					deiNS = dei;
				}

				@Override
				boolean evaluateRule(XBRLFactItem fact) {
					if (fact != null) {
						RequiredFact rf = new RequiredFact(XBRLInstance.this, new QName(deiNS, "AmendmentDescription"), null, 6521);
						if (fact.getBooleanValue()) {
							return rf.evaluate();
						} else {
							return !rf.evaluate();
						}
					}
					return false;
				}
			}
			commonRequiredFacts.add(new RequiredFact(this, new QName(deiNS, "AmendmentFlag"), new StandardRule(new AmendmentFlagRuleClass(deiNS)), 6521));
			// Each form list starts as a copy of commonRequiredFacts, so the entries added below
			// do not leak into the other forms.
			Vector<RequiredFact> requiredForRegistration = new Vector<RequiredFact>(commonRequiredFacts);
			requiredForRegistration.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredForRegistration.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredForRegistration.add(new RequiredFact(this, new QName(deiNS, "EntityFilerCategory"), standardRule, 6521));
			requiredFactsByDocType.put("10", requiredForRegistration);
			requiredFactsByDocType.put("S-1", requiredForRegistration);
			requiredFactsByDocType.put("S-3", requiredForRegistration);
			requiredFactsByDocType.put("S-4", requiredForRegistration);
			requiredFactsByDocType.put("S-11", requiredForRegistration);
			requiredFactsByDocType.put("POS AM", requiredForRegistration);

			Vector<RequiredFact> requiredFor10K = new Vector<RequiredFact>(commonRequiredFacts);
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityCurrentReportingStatus"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityVoluntaryFilers"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "CurrentFiscalYearEndDate"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityFilerCategory"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityWellKnownSeasonedIssuer"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "EntityPublicFloat"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalYearFocus"), standardRule, 6521));
			requiredFor10K.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalPeriodFocus"), standardRule, 6521));

			requiredFactsByDocType.put("10-K", requiredFor10K);
			requiredFactsByDocType.put("10-KT", requiredFor10K);

			Vector<RequiredFact> requiredFor10Q = new Vector<RequiredFact>(commonRequiredFacts);
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "CurrentFiscalYearEndDate"), standardRule, 6521));
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "EntityFilerCategory"), standardRule, 6521));
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalYearFocus"), standardRule, 6521));
			requiredFor10Q.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalPeriodFocus"), standardRule, 6521));

			requiredFactsByDocType.put("10-Q", requiredFor10Q);
			requiredFactsByDocType.put("10-QT", requiredFor10Q);

			Vector<RequiredFact> requiredFor20F = new Vector<RequiredFact>(commonRequiredFacts);
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "EntityCurrentReportingStatus"), standardRule, 6521));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "CurrentFiscalYearEndDate"), standardRule, 6521));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "EntityFilerCategory"), standardRule, 6521));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "EntityWellKnownSeasonedIssuer"), standardRule, 6521));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalYearFocus"), standardRule, 6521));
			requiredFor20F.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalPeriodFocus"), standardRule, 6521));

			requiredFactsByDocType.put("20-F", requiredFor20F);

			Vector<RequiredFact> requiredFor40F = new Vector<RequiredFact>(commonRequiredFacts);
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "EntityCurrentReportingStatus"), standardRule, 6521));
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "CurrentFiscalYearEndDate"), standardRule, 6521));
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalYearFocus"), standardRule, 6521));
			requiredFor40F.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalPeriodFocus"), standardRule, 6521));
			requiredFactsByDocType.put("40-F", requiredFor40F);

			Vector<RequiredFact> requiredFor6K = new Vector<RequiredFact>(commonRequiredFacts);
			requiredFor6K.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredFor6K.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFor6K.add(new RequiredFact(this, new QName(deiNS, "CurrentFiscalYearEndDate"), standardRule, 6521));
			requiredFor6K.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalYearFocus"), standardRule, 6521));
			requiredFor6K.add(new RequiredFact(this, new QName(deiNS, "DocumentFiscalPeriodFocus"), standardRule, 6521));
			requiredFactsByDocType.put("6-K", requiredFor6K);
			
			// The N-CSR, N-Q and N-CSRS forms share the 6-K list, so they require the same facts.
			requiredFactsByDocType.put("N-CSR", requiredFor6K);
			requiredFactsByDocType.put("N-Q", requiredFor6K);
			requiredFactsByDocType.put("N-CSRS", requiredFor6K);

			Vector<RequiredFact> requiredForCurrent = new Vector<RequiredFact>(commonRequiredFacts);
			requiredForCurrent.add(new RequiredFact(this, new QName(deiNS, "EntityRegistrantName"), standardRule, 6520));
			requiredForCurrent.add(new RequiredFact(this, new QName(deiNS, "EntityCentralIndexKey"), standardRule, 6520));
			requiredFactsByDocType.put("8-K", requiredForCurrent);
			requiredFactsByDocType.put("F-1", requiredForCurrent);
			requiredFactsByDocType.put("F-3", requiredForCurrent);
			requiredFactsByDocType.put("F-10", requiredForCurrent);
			requiredFactsByDocType.put("497", requiredForCurrent);
			requiredFactsByDocType.put("485BPOS", requiredForCurrent);
			requiredFactsByDocType.put("Other", requiredForCurrent);

			// A known type checks every required fact. A type not in the table is reported as
			// unrecognized, and no DocumentType at all is reported as a missing DocumentType
			// element in deiNS.
			if (documentTypeStr != null) {
				Vector<RequiredFact> requiredFacts = requiredFactsByDocType.get(documentTypeStr);
				if (requiredFacts != null) {
					Iterator<RequiredFact> requiredFactsIt = requiredFacts.iterator();
					while (requiredFactsIt.hasNext()) {
						RequiredFact rf = requiredFactsIt.next();
						if (!rf.evaluate()) {
							if (rf.efmRule == 6520) {
								vr.addException(new EFMRequiredElementIsMissing(documentTypeStr, rf.factElementName));
							} else if (rf.efmRule == 6521) {
								vr.addInconsistency(new EFMInconsistentDocumentInformationFact60521(documentTypeStr, rf.factElementName));
							}
						}
					}
				} else {
					vr.addException(new EFMUnrecognizedDocumentType(documentTypeStr));
				}
			} else {
				vr.addException(new EFMRequiredElementIsMissing(new QName(deiNS, "DocumentType")));
			}

			// The context-phase sets are emptied once their results are in the report. The
			// required-context sets stay, because the fact checks below still use them.
			entities.clear();
			equalContext.clear();
			notReferencedContexts.clear();
			duplicateContexts.clear();
			periodEnds.clear();
			periodStarts.clear();
			instantDates.clear();

			/* Units must be uniquely defined */
			HashSet<XBRLUnit> processedUnits = new HashSet<XBRLUnit>();
			Iterator<XBRLUnit> unitsIt = getInstanceRootNode().getUnits();
			while (unitsIt.hasNext()) {
				XBRLUnit unit = unitsIt.next();
				Iterator<XBRLUnit> unitsHSIt = processedUnits.iterator();
				while (unitsHSIt.hasNext()) {
					XBRLUnit processedUnit = unitsHSIt.next();
					if (equalsEFM(unit, processedUnit)) {
						vr.addException(new EFMEquivalentUnits(unit, processedUnit));
					}
				}
				processedUnits.add(unit);
			}
			processedUnits.clear();
			// Second pass over the unit elements found by XPath. Fresh XBRLUnit wrappers go into a
			// HashSet, and a rejected add reports a unit that XBRLUnit's own equals and hashCode
			// consider already present.
			XdmSequenceIterator resultsIt = evaluateList(getXPathToRoot() + "/_rs__xbrli:unit").iterator();
			while (resultsIt.hasNext()) {
				XdmNode unit = (XdmNode) resultsIt.next();
				XBRLUnit xUnit = new XBRLUnit(getContainer(), (XMLFragment) unit.getUnderlyingNode());
				if (!processedUnits.add(xUnit)) {
					vr.addException(new EFMEquivalentUnits(xUnit));
				}
			}
			processedUnits.clear();

			/* unique fact definitions in a submission */
			HashSet<EFMUniqueFactSignature> hsUFacts = new HashSet<EFMUniqueFactSignature>();
			Hashtable<XBRLFactNoLang, HashSet<String>> tNoLangs = new Hashtable<XBRLFactNoLang, HashSet<String>>();
			HashSet<XBRLFactItem> propertyHolders = null;
			// propertyHolders stays null for other document types, and that null is what turns off
			// the shares-outstanding checks below.
			if (documentTypeStr != null && hsForContextTypes.contains(documentTypeStr)) {
				propertyHolders = new HashSet<XBRLFactItem>();
			}
			Iterator<XBRLFact> it = getInstanceRootNode().iterator();
			while (it.hasNext()) {
				XBRLFact fact = it.next();
				XBRLValidationReport fr = fact.validate(p);
				vr.merge(fr);
				if (!hsUFacts.add(new EFMUniqueFactSignature(fact))) {
					vr.addException(new EFMDuplicateFactsInInstance(fact));
				}

				/* Validate no lang */
				if (!fact.isNil()) {
					XBRLFactNoLang FN = new XBRLFactNoLang(fact);
					HashSet<String> hs = tNoLangs.get(FN);
					if (hs == null) {
						hs = new HashSet<String>();
						tNoLangs.put(FN, hs);
					}
					hs.add(p.getEFMLang(fact));
				}
				// Facts whose type derives from a text-block or escaped item type in any of the
				// three listed namespaces must contain proper HTML.
				if ((fact.getElementDefinition().getType().isDerivedFrom(
						new QName("http://www.xbrl.org/dtr/type/non-numeric", "textBlockItemType")) || fact.getElementDefinition().getType().isDerivedFrom(
						new QName("http://www.xbrl.org/dtr/type/non-numeric", "escapedItemType"))) || fact.getElementDefinition().getType().isDerivedFrom(
						new QName("http://xbrl.us/us-types/2009-01-31", "textBlockItemType"))) {
					vr.merge(p.validateTextIsProperHTML(fact));
				}
				XMLElementDefinition conceptual = fact.getElementDefinition();
				if (p.getEnglishStandardLanguage(conceptual) == null) {
					vr.addException(new EFMEnglishStandardLabelMissing(fact));
				}
				vr.merge(p.validateOneLabelPerRoleAndLang(conceptual));
				vr.merge(p.validatePresentationNetworks(conceptual));
				vr.merge(p.validatePresentationPreferredLabels(conceptual, processedDTSConcepts));
				vr.merge(p.validateAtMostOneAll(conceptual));
				//Check specific validation rules over the entity identifier
				if (fact.getElementDefinition().getQName().equals(new QName(deiNS, "EntityCentralIndexKey"))) {
					XBRLContext context = ((XBRLFactItem) fact).getContext();
					if (hsRequiredContextsDuration.contains(context) || hsRequiredContextsInstant.contains(context)) {
						//<!--Filer CIK must match submission header CIK -->
						boolean createException = !context.getEntity().getIdentifier().equals(fact.getStringValue());
						if (!createException) {
							Object CIK = p.getParameterValue("CIK");
							if (CIK != null && !p.isDefaultParameterValue("CIK", CIK)) {
								String unzerofilledCIK = CIK.toString();
								if (unzerofilledCIK != null) {
									createException = !unzerofilledCIK.equals(fact.getStringValue());
								}
							}
						}
						if (createException) {
							vr.addException(new EFMEntityCentralIndexKeyError(fact));
						}
					}
				} else if (fact.getElementDefinition().getQName().equals(new QName(deiNS, "EntityRegistrantName"))) {
					String ccKey = ((XBRLFactItem) fact).getContext().getEntity().getIdentifier();
					String registrantName = p.getRegistrantName(ccKey);
					if (registrantName != null) {
						if (!fact.getStringValue().toUpperCase().startsWith(registrantName.toUpperCase())) {
							vr.addException(new EFMEntityEntityRegistrantName(fact, registrantName));
						}
					}
				} else if (fact.getElementDefinition().getQName().equals(new QName(deiNS, "EntityCommonStockSharesOutstanding")) && propertyHolders != null && fact instanceof XBRLFactItem) {
					propertyHolders.add((XBRLFactItem) fact);
				}
			}
			processedDTSConcepts.clear();
			// For each required instant context, shares-outstanding facts of the same entity are
			// sorted into three groups: no segment elements, a StatementClassOfStockAxis member,
			// or other segment content. Only the entity is compared, not the context. A fact whose
			// period is not an instant is reported but still counted.
			if (propertyHolders != null) {
				for (XBRLContext context : hsRequiredContextsInstant) {
					String entID = context.getEntity().getIdentifier();
					HashSet<XBRLFactItem> no_class = new HashSet<XBRLFactItem>();
					HashSet<XBRLFactItem> excluded_class_commit = new HashSet<XBRLFactItem>();
					HashSet<XBRLFactItem> included_class = new HashSet<XBRLFactItem>();
					Iterator<XBRLFactItem> factIt = propertyHolders.iterator();
					while (factIt.hasNext()) {
						XBRLFactItem factNumeric = factIt.next();
						XBRLContext factContext = factNumeric.getContext();
						String aux = factContext.getEntity().getIdentifier();
						if (aux.equals(entID)) {
							XBRLPeriod prov = factContext.getPeriod();
							if (!prov.isInstant()) {
								vr.addInconsistency(new EFMEntityCommonStockSharesOutstandingError("Period for context " + factContext.getId() + " must be one date (instant)."));
							}
							HashSet<XBRLFactItem> aux_col = no_class;
							// An empty segment keeps the fact in no_class. Within the loop, a
							// later class-of-stock member overrides an earlier non-matching
							// element, so the fact goes to included_class if any member uses the
							// axis.
							XBRLSegment segment = factContext.getEntity().getOrCreateSegment();
							if (segment != null) {
								for (XMLFragment xMLFragment : GeneralIterable.asIterator(segment.getElements())) {
									if (xMLFragment.getNodeName().equals(XDTProcessor.explicitMemberContainerQName)
											&& xMLFragment.getAttributeQNameValue(XDTProcessor.dimensionQName).equals(new QName("http://fasb.org/us-gaap/2011-01-31", "StatementClassOfStockAxis"))) {
										aux_col = included_class;
										break;
									}
									aux_col = excluded_class_commit;
								}
							}
							aux_col.add(factNumeric);
						}
					}
					// The outcomes: no facts at all, or only facts with other segments. With no
					// plain fact and exactly one fact on the axis, the listed contexts must carry
					// the axis. With one plain fact and at least one on the axis, the same message
					// is produced. Other mixes, such as two axis facts with no plain fact, produce
					// nothing.
					if (no_class.size() + included_class.size() + excluded_class_commit.size() == 0) {
						vr.addInconsistency(new EFMEntityCommonStockSharesOutstandingError("No fact found matching the required entiry " + entID + " in the required context with id " + context.getId() + "."));
					} else if (no_class.size() == 0 && included_class.size() == 0) {
						vr.addInconsistency(new EFMEntityCommonStockSharesOutstandingError("Context " + excluded_class_commit.iterator().next().getContext().getId() + " must have no xbrli:segment."));
					} else if (no_class.size() == 0 && included_class.size() == 1) {
						// Joins the ids of the included and the excluded facts with commas. i
						// counts them so that the message can say Context or Contexts: i = 1 gives
						// Context c1, and i = 2 gives Contexts c1, c2.
						StringBuilder SB = new StringBuilder();
						int i = 0;
						Iterator<XBRLFactItem> fIt = included_class.iterator();
						while (fIt.hasNext()) {
							if (i > 0) {
								SB.append(", ");
							}
							XBRLFactItem numeric = fIt.next();
							SB.append(numeric.getContext().getId());
							i++;
						}

						fIt = excluded_class_commit.iterator();
						while (fIt.hasNext()) {
							if (i > 0) {
								SB.append(", ");
							}
							XBRLFactItem numeric = fIt.next();
							SB.append(numeric.getContext().getId());
							i++;
						}
						vr.addInconsistency(new EFMEntityCommonStockSharesOutstandingError("Context" + (i > 1 ? "s" : "") + " " + SB.toString() + " must have a value for the us_gaap:StatementClassOfStockAxis dimension in the segment."));
					} else if (no_class.size() == 1 && included_class.size() > 0) {
						StringBuilder SB = new StringBuilder();
						int i = 0;
						Iterator<XBRLFactItem> fIt = included_class.iterator();
						while (fIt.hasNext()) {
							if (i > 0) {
								SB.append(", ");
							}
							XBRLFactItem numeric = fIt.next();
							SB.append(numeric.getContext().getId());
							i++;
						}

						fIt = excluded_class_commit.iterator();
						while (fIt.hasNext()) {
							if (i > 0) {
								SB.append(", ");
							}
							XBRLFactItem numeric = fIt.next();
							SB.append(numeric.getContext().getId());
							i++;
						}
						vr.addInconsistency(new EFMEntityCommonStockSharesOutstandingError("Context" + (i > 1 ? "s" : "") + " " + SB.toString() + " must have a value for the us_gaap:StatementClassOfStockAxis dimension in the segment."));
					}
				}
			}
			hsRequiredContextsDuration.clear();
			hsRequiredContextsInstant.clear();

			for (Map.Entry<XBRLFactNoLang, HashSet<String>> e : tNoLangs.entrySet()) {
				XBRLFactNoLang FN = e.getKey();
				HashSet<String> hs = e.getValue();

				// A group of facts that differ only by language and has no en-US member is
				// reported once, through one of its facts.
				if (!hs.contains("en-US")) {
					vr.addException(new EFMNonTranslatedContent(FN.fact));
				}
			}
			hsUFacts.clear();
			tNoLangs.clear();

			/* Instance */
			Iterator<XBRLExtendedLink> xelIt = getInstanceRootNode().getExtendedLinks();
			while (xelIt.hasNext()) {
				XBRLExtendedLink el = xelIt.next();
				XBRLValidationReport xvr = el.validate(p);
				vr.merge(xvr);
			}

			/* Calculation/Presentation tests for summation-item relationships whose concepts are reported */
			XBRLArcroleType array = getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
			for (XBRLRoleType extLinkRole : GeneralIterable.asIterator(getContainer().getBaseRoles(CalculationLinkbase.lbType))) {
				for (XBRLRelationship relationship : getContainer().getBase(CalculationLinkbase.lbType, extLinkRole).getBaseSet(array)) {
					XMLFragment from_concept = relationship.getFrom();
					if (from_concept instanceof XBRLItem) {
						XBRLItem from_item = (XBRLItem) from_concept;
						Iterator<XBRLFactItem> it2 = getInstanceRootNode().getItems(from_item);
						if (it2.hasNext()) {
							XMLFragment to_concept = relationship.getTo();
							if (to_concept instanceof XBRLItem) {
								XBRLItem to_item = (XBRLItem) to_concept;
								Iterator<XBRLFactItem> it3 = getInstanceRootNode().getItems(to_item);
								if (it3.hasNext()) {
									vr.merge(p.validateCalculationAndPresentation(from_item, to_item));
								}
							}
						}
					}
				}
			}
			/* Others */
			vr.merge(super.validateEFM(p));
			return vr;
		} finally {
			release();
		}
	}

	/**
	 * Identity key for the duplicate-fact rule. hashCode and equals use the same parts: node name,
	 * context id for items, unit id for numeric facts, and the EFM language. Each signature looks
	 * up the EFM processor from the container when it is created.
	 */
	private class EFMUniqueFactSignature {
		XBRLFact fact;
		EFMProcessor proc = (EFMProcessor) getContainer().getProcessor("EFM");

		EFMUniqueFactSignature(XBRLFact fact) {
			this.fact = fact;
		}

		@Override
		public int hashCode() {
			int hash = 1;
			hash = (hash * 31) + fact.getNodeName().hashCode();
			// A non-item fact contributes 0 here and skips the context comparison in equals, so
			// two such facts are compared only by name and language.
			hash = (hash * 31) + ((fact instanceof XBRLFactItem) ? ((XBRLFactItem) fact).getContext().getId().hashCode() : 0);
			hash = (hash * 31) + ((fact instanceof XBRLFactNumeric) ? ((XBRLFactNumeric) fact).getUnit().getId().hashCode() : 0);
			hash = (hash * 31) + proc.getEFMLang(fact).hashCode();
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EFMUniqueFactSignature)) {
				return false;
			}
			EFMUniqueFactSignature other = (EFMUniqueFactSignature) obj;
			if (!fact.getNodeName().equals(other.fact.getNodeName())) {
				return false;
			}
			// The type checks go in one direction. When this fact is an item the other must be
			// too, but a non-item this is not compared with the other's context.
			if (fact instanceof XBRLFactItem) {
				if (!(other.fact instanceof XBRLFactItem)) {
					return false;
				}
				XBRLFactItem factItem = (XBRLFactItem) fact;
				XBRLContext context = factItem.getContext();
				XBRLFactItem otherFactItem = (XBRLFactItem) other.fact;
				XBRLContext otherContext = otherFactItem.getContext();
				if (!context.getId().equals(otherContext.getId())) {
					return false;
				}
			}
			if (fact instanceof XBRLFactNumeric) {
				if (!(other.fact instanceof XBRLFactNumeric)) {
					return false;
				}
				XBRLFactNumeric fn = (XBRLFactNumeric) fact;
				XBRLUnit unit = fn.getUnit();
				XBRLUnit otherUnit = ((XBRLFactNumeric) other.fact).getUnit();
				if (!unit.getId().equals(otherUnit.getId())) {
					return false;
				}
			}

			String fLang = proc.getEFMLang(fact);

			if (!fLang.equals(proc.getEFMLang(other.fact))) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Groups facts that are equal apart from language. Attributes are read through an
	 * AttributeFilter built with the xml:lang QName, and shouldBeSkiped adds no further exclusion.
	 */
	private class XBRLFactNoLang {
		XBRLFact fact;

		XBRLFactNoLang(XBRLFact f) {
			this.fact = f;
		}

		@Override
		public int hashCode() {
			int hash = 1;
			hash = (hash * 31) + fact.getNodeName().hashCode();
			// The attribute hashes are combined with XOR, so the result does not depend on
			// attribute order.
			for (Iterator<XBRLAttribute> it = getAttributesIterator(this); it.hasNext(); ) {
				hash = hash ^ (it.next().hashCode());
			}
			return hash;
		}

		Iterator<XBRLAttribute> getAttributesIterator(XBRLFactNoLang obj) {
			return new AttributeFilter(obj.fact.getAttributes(), new QName[]{XMLFragment.langQName}) {
				@Override
				public boolean shouldBeSkiped(XBRLAttribute attr) {
					return false;
				}
			};
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof XBRLFactNoLang)) {
				return false;
			}
			XBRLFactNoLang other = (XBRLFactNoLang) obj;
			if (!fact.getNodeName().equals(other.fact.getNodeName())) {
				return false;
			}
			// Checks that every filtered attribute of this fact has an equal attribute on the
			// other fact. The other fact's extra attributes are not checked from this side.
			for (Iterator<XBRLAttribute> it = getAttributesIterator(this); it.hasNext(); ) {
				XBRLAttribute node = it.next();
				boolean doesNotExist = true;
				for (Iterator<XBRLAttribute> it1 = getAttributesIterator(other); it1.hasNext() && doesNotExist; ) {
					XBRLAttribute node1 = it1.next();
					doesNotExist = !node.equals(node1);
				}
				if (doesNotExist) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns the first en-US fact of the concept, or else the first fact found. Returns null when
	 * the concept is not an item or has no facts. Example: facts in de then en-US give the en-US
	 * one, and facts in de then fr give the de one.
	 */
	final XBRLFactItem getEFMFact(QName elementQName) {
		XBRLFactItem fact = null;
		XMLElementDefinition abstract_element = getContainer().getConcept(elementQName);
		if (abstract_element instanceof XBRLItem) {
			XBRLItem ai = (XBRLItem) abstract_element;
			final Iterator<XBRLFactItem> itQNameFacts = getInstanceRootNode().getItems(ai);
			while (itQNameFacts.hasNext()) {
				XBRLFactItem child = itQNameFacts.next();
				if (fact == null) {
					fact = child;
				}
				if ("en-US".equals(child.getLang())) {
					fact = child;
					break;
				}
			}
		}
		return fact;
	}

	private boolean equalsEFM(XBRLUnit u, XBRLUnit that) {
		// Units match when both their numerators and their denominators match as collections of
		// measures, regardless of order.
		return (equivalentMeasures(u.getNumerator(), that.getNumerator())) && (equivalentMeasures(u.getDenominator(), that.getDenominator()));
	}

	private boolean equivalentMeasures(Collection<QName> n, Collection<QName> m) {
		// null matches only null. Otherwise the sizes must match and every measure of n must
		// appear in m. Only presence is tested, so [a, a] and [a, b] count as equivalent.
		if (n == null) {
			return m == null;
		} else if (m == null) {
			return false;
		} else if (n.size() != m.size()) {
			return false;
		}
		Iterator<QName> nq = n.iterator();
		while (nq.hasNext()) {
			QName nqname = nq.next();
			Iterator<QName> moq = m.iterator();
			boolean doesNotExist = true;
			while (moq.hasNext() && doesNotExist) {
				QName moqname = moq.next();
				doesNotExist = !nqname.equals(moqname);
			}
			if (doesNotExist) {
				return false;
			}
		}
		return true;
	}

	private boolean equalsEFM(XBRLContext cn, XBRLContext cm) {
		// The periods must be equal first. Then scheme and identifier are compared with the
		// container's xEqual mode, and the segments must be equivalent.
		if (!cn.getPeriod().equals(cm.getPeriod())) {
			return false;
		} else {
			boolean xEquals = getContainer().xEqualMode();
			boolean a_scheme = XMLFragment.xEqual(new StringValue(cn.getEntity().getScheme()), new StringValue(cm.getEntity().getScheme()), xEquals);
			boolean a_identifier = XMLFragment.xEqual(new StringValue(cn.getEntity().getIdentifier()), new StringValue(cm.getEntity().getIdentifier()), xEquals);
			return a_scheme && a_identifier && (equivalentSegments(cn.getEntity().getSegment(), cm.getEntity().getSegment()));
		}
	}

	private boolean equivalentSegments(XBRLSegment sn, XBRLSegment sm) {
		// A null segment and an empty segment are treated as the same. Otherwise the element
		// counts must match and each element of sn must have an s_equal2 match in sm.
		if ((sn == null || sn.isEmpty()) && (sm == null || sm.isEmpty())) {
			return true;
		} else if (sn == null) {
			return sm == null || sm.isEmpty();
		} else if (sm == null) {
			return sn != null && (sn.isEmpty());
		} else if (sn.getNumberOfElements() != sm.getNumberOfElements()) {
			return false;
		}
		Iterator<XMLFragment> xn = sn.getElements();
		while (xn.hasNext()) {
			XMLFragment serializableN = xn.next();
			Iterator<XMLFragment> xm = sm.getElements();
			boolean doesNotExist = true;
			while (xm.hasNext() && doesNotExist) {
				XMLFragment serializableM = xm.next();
				doesNotExist = !serializableN.s_equal2(serializableM);
			}
			if (doesNotExist) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected XBRLValidationReport validateUTR(final UTRProcessor p) {
		// The lock guards the parallel run. Each fact is validated by XBRLParallelValidation
		// against a report copy (vrCopy), and the results end up in vr.
		lock();
		try {
			XBRLValidationReport vr = new XBRLValidationReport(getContainer());

			XBRLParallelValidation.ValidationCode<XBRLFact> doStaticValidate = new XBRLParallelValidation.ValidationCode<XBRLFact>() {
				@Override
				public void validate(XBRLFact item, XBRLValidationReport vrCopy) {
					vrCopy.merge(item.validate(p));
				}
			};
			XBRLParallelValidation.validateInParallel(getInstanceRootNode().iterator(), doStaticValidate, vr);
			return vr;
		} finally {
			release();
		}
	}

	/**
	 * Validates the contexts, units, facts, extended links and children of this instance
	 *
	 * @param p
	 * @return
	 */
	@Override
	protected XBRLValidationReport validateDocumentURI(XBRLCoreProcessor p) {
		// The context and unit loops have their own catch blocks, so a runtime failure in contexts
		// still lets the units be validated. A failure among facts, links, processor checks or
		// children falls to the outer catch and skips the remaining steps.
		lock();
		try {
			XBRLValidationReport vr = new XBRLValidationReport(getContainer());

			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				URI tentativeURI1 = getDocumentURI();
				if (tentativeURI1 == null) {
					tentativeURI1 = URI.create("");
				}
				getContainer().log.log(Level.DEBUG, "Validating Instance: " + tentativeURI1.toString());
			}
			try {
				try {
					{
						Iterator<XBRLContext> it = getInstanceRootNode().getContexts();
						while (it.hasNext()) {
							XBRLContext context = it.next();
							vr.merge(context.validate(p));
						}
					}
				} catch (XBRLRuntimeException ex) {
					vr.addException(ex.getValidationException());
				}
				try {
					Iterator<XBRLUnit> units = getInstanceRootNode().getUnits();
					while (units.hasNext()) {
						XBRLUnit unit = units.next();
						vr.merge(unit.validate(p));
					}
				} catch (XBRLRuntimeException ex) {
					vr.addException(ex.getValidationException());
				}
				{
					Iterator<XBRLFact> it = getInstanceRootNode().iterator();
					while (it.hasNext()) {
						XBRLFact fact = it.next();
						// Dead facts are skipped, so facts flagged by isDead add nothing to the
						// report.
						if(!fact.isDead()) {
							XBRLValidationReport fvr = fact.validate(p);
							vr.merge(fvr);
						}
					}
				}
				{
					Iterator<XBRLExtendedLink> links = getInstanceRootNode().getExtendedLinks();
					while (links.hasNext()) {
						XBRLExtendedLink relatedExt = links.next();
						vr.merge(relatedExt.validate(p));
					}
				}

				// The processor's own instance-level checks run after the parts have been
				// validated, and the children after that.
				vr.merge(p.validate(this));
				{
					Iterator<XMLDocumentURI> it = getChildren();
					while (it.hasNext()) {
						XMLDocumentURI d = it.next();
						XBRLValidationReport fvr = d.validate(p);
						vr.merge(fvr);
					}
				}
			} catch (XBRLRuntimeException ex) {
				vr.addException(ex.getValidationException());
			}
			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				URI tentativeURI = getDocumentURI();
				if (tentativeURI == null) {
					tentativeURI = URI.create("");
				}
				getContainer().log.log(Level.DEBUG, "End of XBRL 2.1 validation. Instance: " + tentativeURI.toString());
			}
			return vr;
		} finally {
			release();
		}
	}

	public XBRLContext getContextById(String id) throws XBRLValidationException {
		// The id index is tried first, then the root node's context lookup. An id found nowhere
		// gives null, and an id naming some other element raises TargetIsNotContext.
		Object xmlFragment = getElementsById().get(id);
		if (xmlFragment == null) {
			xmlFragment = getInstanceRootNode().getContextById(id);
		}
		if ((xmlFragment instanceof XBRLContext) || (xmlFragment == null)) {
			return (XBRLContext) xmlFragment;
		} else {
			throw new XBRLValidationExceptionTargetIsNotContext(this, id, (NodeInfo) xmlFragment);
		}
	}

	public XBRLUnit getUnitById(String id) throws XBRLValidationException {
		// Same lookup order as getContextById, for units: null when absent, and TargetIsNotUnit
		// when the id names a non-unit element.
		Object xmlFragment = getElementsById().get(id);
		if (xmlFragment == null) {
			xmlFragment = getInstanceRootNode().getUnitById(id);
		}
		if ((xmlFragment instanceof XBRLUnit) || (xmlFragment == null)) {
			return (XBRLUnit) xmlFragment;
		} else {
			throw new XBRLValidationExceptionTargetIsNotUnit(this, id, (NodeInfo) xmlFragment);
		}
	}

	@Override
	public void readInfoset() throws XBRLValidationException {
		// The container's infoset is read first. If that leaves exceptions in the report, or a
		// stop is requested, this instance's root is not read.
		getContainer().readInfoset();
		if (getContainer().getValidationReport().getExceptions().hasNext()) {
			return;
		}
		if (getContainer().shouldStop()) {
			return;
		}
		// infosetReaded makes the read happen once. The reading flag is reset in finally so that a
		// failure does not leave the instance marked as reading.
		if (!infosetReaded && getInstanceRootNode() != null) {
			infosetReaded = true;
			setReadingInfoset(true);
			try {
				getInstanceRootNode().readInfoset();
			} finally {
				setReadingInfoset(false);
			}
		}
	}

	@Override
	public String getXPathToRoot() {
		String xpath = getInstanceRootNode().getXPathToRoot();
		// When the root node gives no path, one is built from its name. Example: xbrli:xbrl gives
		// /xbrli:xbrl[1], and a name without a prefix gives /xbrl[1].
		if (xpath == null || xpath.isEmpty()) {
			QName name = getInstanceRootNode().getNodeName();
			StringBuilder xpathSB = new StringBuilder();
			xpathSB.append('/');
			String prefix = name.getPrefix();
			if (prefix != null && !prefix.isEmpty()) {
				xpathSB.append(prefix).append(':');
			}
			xpathSB.append(name.getLocalPart());
			xpathSB.append("[1]");
			xpath = xpathSB.toString();
		}
		return xpath;
	}

	@Override
	protected void readElementsWithId() throws XBRLValidationException {
		// The root node's id elements are read only when there is no documentInfo.
		if (documentInfo == null) {
			getInstanceRootNode().readElementsWithId();
		}
	}

	public static boolean isIXBRL(XMLDocumentURI doc) {
		// Tests the source nodes from getOldDocument for any element in the inline XBRL namespace.
		// A compile or evaluation error returns false instead of propagating.
		XPathCompiler xpath = doc.getContainer().getConfiguration().newXPathCompiler();
		xpath.declareNamespace("ixbrl", "http://www.xbrl.org/2008/inlineXBRL");
		try {
			XPathSelector selector = xpath.compile("exists(//ixbrl:*)").load();
			selector.setContextItem(doc.getOldDocument());
			return selector.effectiveBooleanValue();
		} catch (SaxonApiException e) {
			return false;
		}
	}

	public static boolean isIXBRL1_1(XMLDocumentURI doc) {
		// Same test as isIXBRL, for the 1.1 inline namespace, so a document may match both tests
		// only if it mixes both namespaces.
		XPathCompiler xpath = doc.getContainer().getConfiguration().newXPathCompiler();
		xpath.declareNamespace("ixbrl", "http://www.xbrl.org/2013/inlineXBRL");
		try {
			XPathSelector selector = xpath.compile("exists(//ixbrl:*)").load();
			selector.setContextItem(doc.getOldDocument());
			return selector.effectiveBooleanValue();
		} catch (SaxonApiException e) {
			return false;
		}
	}


	public void copyHistory(XBRLInstance oldDoc) {
		XBRLInstanceRootNode targetRootNode = this.getInstanceRootNode();
		XBRLInstanceRootNode src = oldDoc.getInstanceRootNode();
		// Both instances must have root nodes. The history moves from the other document's root to
		// this one.
		targetRootNode.copyHistory(src);
	}

	@Override
	public String toString(){
		XBRLInstanceRootNode rootNode = this.getInstanceRootNode();
		return rootNode==null?"<empty instance>":rootNode.toString();
	}

	@Override
	protected void updateUsedElementIds(XMLFragment xmlFragment, String oldId, String newId) {
		if( xmlFragment instanceof XBRLContext){
			for(XBRLFact uFact : GeneralIterable.asIterator(getInstanceRootNode().iterator2())){
				if(uFact instanceof XBRLFactItem){
					XBRLFactItem uFI = (XBRLFactItem)uFact;
					String uIDFI = uFI.getAttributeValue(XBRLFactItem.contextRef);
					// The identity test (==) makes sure that only facts bound to the renamed
					// object are rewritten, even if another context once had the same id.
					if((uIDFI == null || uIDFI.equals(oldId)) && uFI.getContext()==xmlFragment){
						uFI.addAttribute(XBRLFactItem.contextRef, newId);
					}
				}
			}
		}else if( xmlFragment instanceof XBRLUnit){
			for(XBRLFact uFact : GeneralIterable.asIterator(getInstanceRootNode().iterator2())){
				if(uFact instanceof XBRLFactNumeric){
					XBRLFactNumeric uFI = (XBRLFactNumeric)uFact;
					String uIDFI = uFI.getAttributeValue(XBRLFactNumeric.unitRef);
					if((uIDFI == null || uIDFI.equals(oldId)) && uFI.getUnit()==xmlFragment){
						uFI.addAttribute(XBRLFactNumeric.unitRef, newId);
					}
				}
			}
		}else if( xmlFragment instanceof XBRLFact){
			for( XBRLExtendedLink uExLink : GeneralIterable.asIterator(getInstanceRootNode().getExtendedLinks())){
				for( XBRLLocator uLoc : GeneralIterable.asIterator(uExLink.getLocators())){
					// Example: renaming fact f1 to f2 changes a locator #f1 to #f2, with f2
					// URI-encoded. The match is on the suffix, so any href ending in #f1 counts.
					if( uLoc.getHRef().toString().endsWith("#"+oldId)){
						if(newId != null){
							try {
								uLoc.setHRef("#"+URITools.encodeUri(newId));
							} catch (XBRLValidationException e) {
								throw new RuntimeException(e);
							}
						}else{
							uLoc.delete();
						}
					}
				}
			}
		}
		// The root node then applies its own id updates after the fact and locator rewrites above.
		getInstanceRootNode().updateUsedElementIds(xmlFragment, oldId, newId);
	}

	/**
	 * Deduplicates the instance document
	 */
	public void deduplicate( ) {
		// Keeps the facts that the classifier returns for any value of its first aspect, with only
		// the first of each group of duplicates with equal values. Every other fact is removed. If
		// the classifier reports no aspects, nothing is removed.
		LinkedHashSet<XBRLFact> avoidRemoval = new LinkedHashSet<XBRLFact>( );
		FactsListClassifier classifier = new FactsListClassifier(getInstanceRootNode(), getContainer() );
		try {
			Iterator<Aspect> it = classifier.getAspectsByDistribution();
			if ( !it.hasNext() ) {
				return;
			}
			Aspect mainAspect = it.next( );
			Iterator<? extends Object> aspectValues = classifier.getAspectDistinctValues( mainAspect ).iterator();
			while ( aspectValues.hasNext( ) ){
				Object value = aspectValues.next( );
				ArrayList<Object> findParams = new ArrayList<Object>(3);
				// Both skip flags are always passed, so the search is driven by the aspect value
				// added next and not by full dimension tests.
				findParams.add( FactsListClassifier.SKIPEXPLICITDIMTESTS);
				findParams.add( FactsListClassifier.SKIPTYPEDDIMTESTS);
				if ( mainAspect.isDimension( ) ) {
					XDTProcessor xdt = (XDTProcessor)getContainer().getProcessor( "XBRLDimensions" );
					if ( xdt != null ) {
						XDTDimension dim = xdt.getDimension( mainAspect );
						if ( dim!= null ) {
							// For a dimension aspect, a QName value is paired with the dimension
							// when the dimension type is 1, and an XMLFragment value when the type
							// is 2. Other combinations add no filter value.
							if ( dim.getDimensionType( ) == 1 && value instanceof QName ) {
								findParams.add( new DimensionAndMemberQNamesPair( mainAspect, (QName)value ) );
							} else if ( dim.getDimensionType( ) == 2 && value instanceof XMLFragment ) {
								findParams.add( new DimensionAndFragmentMemberPair( mainAspect, (XMLFragment) value ) );
							}
						}
					}
				} else {
					findParams.add( value );
				}
				// FactWraper equality collapses duplicate facts with equal values. The
				// LinkedHashSet keeps the first one the search returned, and only that one is
				// protected from removal.
				LinkedHashSet<FactWraper> alternativeFacts = new LinkedHashSet<FactWraper>( );
				Iterator<XBRLFact> searchResults = classifier.search( findParams ).iterator();
				while ( searchResults.hasNext( ) ) {
					XBRLFact f = searchResults.next( );
					alternativeFacts.add( new FactWraper( f ) );
				}
				Iterator<FactWraper> itFW = alternativeFacts.iterator( );
				while ( itFW.hasNext( ) ) {
					avoidRemoval.add( itFW.next( ).fact );
				} 
			}
		} finally {
			// The classifier is cleared even when classification throws, but removal below runs
			// only after a normal finish.
			classifier.clear( );
		}
		// Facts to remove are collected first and removed in one call after the iteration.
		LinkedHashSet<XBRLFact> toBeRemoved = new LinkedHashSet<XBRLFact>( );
		Iterator<XBRLFact> allFacts = GeneralIterable.asIterator(getInstanceRootNode().iterator()).iterator();
		while ( allFacts.hasNext( ) ) {
			XBRLFact item = allFacts.next( );
			if ( !avoidRemoval.contains( item ) ) {
				toBeRemoved.add( item );
			}
		}
		getInstanceRootNode().remove( toBeRemoved );
	}

	/**
	 * Wraps a fact for deduplication. The hash uses only the element definition, and equals needs
	 * isDuplicate and value equality by s_equal2, so facts of different concepts never collapse.
	 */
	private class FactWraper {
		XBRLFact fact;

		FactWraper( XBRLFact fact ) {
			this.fact = fact;
		}

		@Override
		public int hashCode( ) {
			final int prime = 31;
			int result = 1;
			result = prime * result + ( ( fact == null ) ? 0 : fact.getElementDefinition( ).hashCode( ) );
			return result;
		}

		@Override
		public boolean equals( Object obj ) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof FactWraper ) )
				return false;
			FactWraper other = (FactWraper) obj;
			if (fact == null) {
				if (other.fact != null)
					return false;
			} else if (!fact.isDuplicate( other.fact ) )
				return false;
			else if (!XMLFragment.s_equal2( fact.getValue( ).getUnderlyingValue( ), other.fact.getValue( ).getUnderlyingValue( ) ) )
				return false;
			return true;
		}

	}

	public void setOldDocument(XdmNode oldDocument) {
		// Hands the XdmNode to setDocument, the same setter that the inherited code uses.
		this.setDocument(oldDocument);
	}
}
