/*
 * Models an XBRL linkbase document whose root node holds one level of extended links, and wires it
 * into a DTS container. Constructors build it from a document URI, a container, a Saxon node or a
 * parent document, and each stores a parent reference, which is either the enclosing document or
 * the linkbase itself. DTS discovery first processes schema locations, then follows roleRef and
 * arcroleRef targets, then lets every extended link discover its own targets. The targets are read
 * in one of three ways: from recorded document references in document order, by XPath over the
 * root node, or from a list of pre-collected nodes. Validation merges the reports of the extended
 * links, the child documents and the core processor, and can keep a cache of document URIs that
 * validated with no errors. readInfoset requires the container's infoset to be read first and runs
 * at most once per document.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMArcroleRefMustBeStandard;
import com.elbeno.xbrl.adins.efm.errors.EFMValidationException;
import com.elbeno.xbrl.adins.efm.errors.EFMdistinctExtendedLinks;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDTSDocument;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLInterruptedException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.sax.DTSDocumentReference;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.Serializable;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.apache.logging.log4j.Level;

/**
 * Standard XBRL Linkbase (1-level embedded extended links)
 */

public class XBRLLinkbase extends XBRLDocument implements Serializable, XBRLAllowsDocumentation {
	private static final long serialVersionUID = 8935374042071962556L;

	/**
	 * The same link:linkbase element name in two forms: a javax QName passed to setNodeName, and a
	 * Saxon StructuredQName.
	 */
	public static final QName linkbaseDocNode = new QName("http://www.xbrl.org/2003/linkbase", "linkbase", "link");
	public static final StructuredQName sqnLinkbaseDocNode = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "linkbase");

	/**
	 * when the linkbase is created embedded from an instance, this is the
	 * parent instance
	 */
	private XBRLDocument parentForEmbeddedLinkbase = null;

	/**
	 * Counter shared by all linkbases that hands out fallback hash codes to linkbases with no root
	 * node; the atomic increment keeps two threads from receiving the same value.
	 */
	private static AtomicInteger sequentialHashCodes = new AtomicInteger(0);
	/**
	 * Zero means no code has been assigned yet; the first hashCode call made while there is no
	 * root node fills it from the shared counter.
	 */
	private int staticallyAssignedHashCode = 0;

	public XBRLLinkbase(XMLDocumentURI duri, boolean useCache) throws DTSDiscoveryException {
		super(duri, useCache);

		// The document starts as its own parent; an enclosing document can replace this later
		// through setParent.
		setParent(this);
		// Si estaba en una circunstancia rara, que el doc_node es un Linkbase
		// doc_node para ser precisos, se coge su contenido
		if (duri instanceof XBRLLinkbase) {
			// Handles the case where the URI object is itself a linkbase: its root node is reused
			// for this new document.
			XBRLLinkbase srcLinkbase = (XBRLLinkbase) duri;

			XBRLLinkbaseRootNode newRootNode = getLinkbaseRootNode();

			if (newRootNode == null) {
				XBRLLinkbaseRootNode origRootNode = srcLinkbase.getLinkbaseRootNode();
				if (origRootNode != null) {
					// The source root is cloned so the source linkbase keeps its own tree, and
					// this setRootNode overload also points the clone back at this linkbase.
					setRootNode(origRootNode.clone());
				}
			} else {
				// A root node was already produced for this document, so only its root document
				// reference is moved to this linkbase.
				newRootNode.setRootDocument(this);
			}
		}
	}

	public XBRLLinkbase(DTSContainer container, boolean createDocNode) {
		super(container, createDocNode);

		// A root node is created only on request; with false the document stays without a root
		// until one is installed.
		if (createDocNode) {
			setRootNode(this.makeRootNode());
		}
	}

	/**
	 * Creates a linkbase in the given container
	 * 
	 * @param container
	 *            The DTS container
	 * @param parent
	 *            Parent document, or null to make the linkbase its own parent
	 */
	public XBRLLinkbase(DTSContainer container, XBRLDocument parent) {
		// Builds a rootless linkbase in the container, names it link:linkbase, and uses itself as
		// parent when no parent is given.
		super(container);
		this.setNodeName(linkbaseDocNode);

		if (parent != null) {
			setParent(parent);
		} else {
			setParent(this);
		}
	}

	/**
	 * Create a new linkbase with a root node in the container of the parent
	 * document
	 * 
	 * @param parent
	 *            Parent document
	 */
	public XBRLLinkbase(XBRLDocument parent) {
		// makeRootNode installs the new root and links it back to this linkbase before the parent
		// is recorded.
		super(parent.getContainer(), true);
		makeRootNode();

		setParent(parent);
	}

	/**
	 * Create an associated linkbase XML Linkbase document doc_node
	 */
	public XBRLLinkbase(XBRLDocument parent, XMLDocumentURI dui) throws DTSDiscoveryException {
		// Loads through the cache only when the container's cache already holds this document's
		// code.
		super(dui, dui.getContainer().cacheContains(dui.getDocumentURICode()));
		setNodeName(linkbaseDocNode);
		setParent(parent);
	}

	/**
	 * Teardown order: drop the parent link, remove the document from the DTS only if it was
	 * registered (container and key both present), clear the root node tree, then let the
	 * superclass release its own state.
	 */
	@Override
	public void clear() throws Throwable {
		parentForEmbeddedLinkbase = null;

		DTSContainer myDTS = this.getContainer();
		if ((myDTS != null) && (this.key != null)) {
			myDTS.delDocumentFromDTS(this);
		}

		this.getLinkbaseRootNode().clear();
		super.clear();
	}

	/**
	 * Private constructor reached only through makeXBRLDTSDocument, so the superclass can build
	 * linkbases from Saxon nodes.
	 */
	private XBRLLinkbase(DTSContainer container, XdmNode sourceNode, XBRLDocument parent) {
		super(container, sourceNode, parent);

	}

	/**
	 * Factory hook the superclass calls when it needs a linkbase document built from an XdmNode
	 * within a DTS.
	 */
	@Override
	protected XBRLLinkbase makeXBRLDTSDocument(DTSContainer dts, XdmNode node, XBRLDocument parent)
			throws XBRLInconsistentDTSException, LicenseVerificationException {
		return new XBRLLinkbase(dts, node, parent);
	}

	/**
	 * Make the root node of the document
	 */
	@Override
	protected XBRLLinkbaseRootNode makeRootNode() {
		// Builds the root through the factory for this container and installs it with setRootNode,
		// so the root links back to this linkbase; the same node is returned.
		XBRLLinkbaseRootNode myRootNode = XBRLLinkbaseRootNode.make(getContainer());
		this.setRootNode(myRootNode);
		return myRootNode;
	}

	/**
	 * The root node's hash is used whenever a root exists; a rootless linkbase gets a lazily
	 * assigned sequential number (for example 1 for the first such linkbase, 2 for the next). The
	 * result can therefore differ before and after a root node is set.
	 */
	@Override
	public int hashCode() {
		XBRLDocumentRootNode rootNode = getDocumentRootNode();
		if (rootNode != null) {
			return rootNode.hashCode();
		}

		if (staticallyAssignedHashCode == 0) {
			staticallyAssignedHashCode = sequentialHashCodes.incrementAndGet();
		}
		return staticallyAssignedHashCode;
	}

	/**
	 * Equality requires superclass equality, then an exact class match, so a subclass never equals
	 * a plain linkbase, then equal DTS keys, where a null key only matches another null key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		XBRLLinkbase other = (XBRLLinkbase) obj;
		if (getDTSKey() == null) {
			if (other.getDTSKey() != null) {
				return false;
			}
		} else if (!getDTSKey().equals(other.getDTSKey())) {
			return false;
		}

		return true;
	}

	@Override
	public XBRLDocumentType getDTSDocumentType() {
		return XBRLDocumentType.LINKBASE;
	}

	/**
	 * Uses the type name of the first extended link only; a linkbase with no extended links
	 * reports "linkbase".
	 */
	@Override
	public String getDTSDocumentTypeName() {
		String linkbaseType = "linkbase";
		// Add linkbase type detail.

		Iterator<XBRLExtendedLink> extLinks = getDocumentRootNode().getExtendedLinks();

		if (extLinks.hasNext()) {
			XBRLExtendedLink link = extLinks.next();
			linkbaseType = link.getExtendedLinkTypeName();
		}

		return linkbaseType;
	}

	/**
	 * Sets the parent document
	 * 
	 * @param parent
	 *            Parent document
	 */
	public void setParent(XBRLDocument parent) {
		// Any non-null value, including this linkbase itself, makes isEmbedded return true.
		parentForEmbeddedLinkbase = parent;
	}

	/**
	 * Sets the new document root node
	 * 
	 * @param newRoot
	 *            The new root node for the document
	 */
	public void setRootNode(XBRLLinkbaseRootNode newRoot) {
		// The superclass stores the root first; the back-link from the root is set only for a
		// non-null root.
		super.setRootNode(newRoot);
		if (newRoot != null) {
			newRoot.setLinkbase(this);
		}
	}

	/**
	 * Get the Linkbase ID from the root node
	 * 
	 * @return The ID in the root node
	 */
	public String getId(){
		return this.getDocumentRootNode().getId();
	}

	/**
	 * Set the ID to the root node
	 * 
	 * @param id
	 *            The new ID for root node
	 * @throws XBRLInconsistentDTSException 
	 */
	public void setId(String id) throws XBRLInconsistentDTSException{
		this.getDocumentRootNode().setId(id);
	}
	
	/**
	 * Get the parent document
	 * 
	 * @return The parent document
	 */
	public XBRLDocument getParentDocument() {
		return parentForEmbeddedLinkbase;
	}

	/**
	 * Verifies if a linkbase is embedded or not
	 * 
	 * @return Is the linkbase embedded?
	 */
	public boolean isEmbedded() {
		// Only checks that some parent is stored, so a linkbase that is its own parent also
		// counts.
		return this.parentForEmbeddedLinkbase != null;
	}

	/**
	 * Get a reference to this linkbase, i.e. used to add a new reference to a
	 * new external extended link
	 * 
	 * @return The new linkbaseref instance
	 */
	public XBRLLinkbaseRef getLinkbaseRef() {
		// A new reference object is built on every call; nothing is cached.
		return new XBRLLinkbaseRef(getContainer(), this);
	}

	/**
	 * Get the root node of the document
	 * 
	 * @return The root node
	 */
	public XBRLLinkbaseRootNode getLinkbaseRootNode() {
		// Assumes the installed root is a linkbase root node; any other kind of root causes a
		// ClassCastException here.
		return (XBRLLinkbaseRootNode) getDocumentRootNode();
	}

	/**
	 * Recursive discovery: each referenced document is added as a child, and documents that are
	 * not instances also get this linkbase as a parent and are discovered in turn.
	 */
	@Override
	public void discoverDTS(XBRLDTSDocument sourceLinkbase) throws DTSDiscoveryException {
		try {
			// Returns early when the container already holds or is processing this document, which
			// stops endless recursion when documents reference each other.
			if (getContainer().isDocumentInDTSAndProcess(this)) { // multiples veces en el
											// DTS, o llego ya al inicio
				return;
			}
			// El proceso se cancelo desde otro thread
			if (getContainer().shouldStop()) {
				return;
			}

			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				URI tmpDocument = this.getDocumentURI();
				if (tmpDocument != null) {
					getContainer().log.log(Level.DEBUG, "Processing " + tmpDocument + " for DTS discovery");
				}
			}

			DTSLoadingBarInterface tmpBar = getContainer().getRegisteredBar();

			// Si tenemos un progress bar
			if (tmpBar != null) {
				// A document with no URI is shown as an empty string, and the URI is shortened to
				// 64 characters for the bar message.
				URI tmpDocument = this.getDocumentURI();
				if (tmpDocument == null) {
					tmpDocument = URI.create("");
				}

				tmpBar.setMessage(String.format(Messages.getString("DTSContainer.bar.processing.text"),
						URITools.packURI(tmpDocument.toString(), 64)), tmpDocument.toString());
			}

			// Schema locations are handled before any roleRef or arcroleRef, so their documents
			// are already in the DTS when the references are resolved.
			processSchemaLocation(sourceLinkbase);

			// Three paths: recorded document references are followed in document order; with no
			// collected node info the tree is queried by XPath; otherwise the collected nodes are
			// scanned.
			if (ddInfo != null) {
				doDTSFilesInDocumentOrder();
			} else if (documentInfo == null) {
				// Duplicate-detection keys live only for this call and are kept separately for
				// roles and arcroles.
				HashSet<String> roleRefKeys = new HashSet<String>();

				XBRLRoleRef roleRef;

				XPathOnXMLFragment xpathroot = getDocumentRootNode().getXPath();

				// A matched node may already be an XBRLRoleRef object; otherwise it is wrapped as
				// one.
				for (XdmItem item : xpathroot.evaluateList(getDocumentRootNode().getXPathToRoot() + "/_rs__link:roleRef")) {
					NodeInfo next = ((XdmNode) item).getUnderlyingNode();

					roleRef = null;
					if (next instanceof XBRLRoleRef) {
						roleRef = (XBRLRoleRef) next;
					} else {
						roleRef = new XBRLRoleRef((XMLFragment) next);
					}

					// The duplicate check runs before the href is resolved, so a duplicate fails
					// before its target is loaded.
					getLinkbaseRootNode().validateDuplicateRole(roleRef, roleRefKeys);

					XMLDocumentURI myHrefURI = roleRef.getHRefDocument();

					// An href that does not resolve to an XBRL document aborts discovery with
					// error 559.
					if ((myHrefURI == null) || !(myHrefURI instanceof XBRLDocument)) {
						throw new XBRLValidationException(559, "Processing roleRef, URL " + roleRef.getHRef().toString()
								+ " cannot be resolved to an XML fragment");
					} else {
						this.addChild(myHrefURI);

						// Instance documents become children only; they are never given this
						// linkbase as a parent or discovered from here.
						if (myHrefURI instanceof XBRLDocument && !(myHrefURI instanceof XBRLInstance)) {
							((XBRLDocument) myHrefURI).addParent(this);
							((XBRLDocument) myHrefURI).discoverDTS(this);
						}
					}
				}

				HashSet<String> arcRefKeys = new HashSet<String>();

				XBRLArcroleRef arcRef;

				for (XdmItem item : xpathroot.evaluateList(getDocumentRootNode().getXPathToRoot() + "/_rs__link:arcroleRef")) {
					NodeInfo next = ((XdmNode) item).getUnderlyingNode();

					arcRef = null;
					if (next instanceof XBRLArcroleRef) {
						arcRef = (XBRLArcroleRef) next;
					} else {
						arcRef = new XBRLArcroleRef((XMLFragment) next);
					}

					getLinkbaseRootNode().validateDuplicateArcrole(arcRef, arcRefKeys);

					XMLDocumentURI myHrefURI = arcRef.getHRefDocument();

					if ((myHrefURI == null) || !(myHrefURI instanceof XBRLDocument)) {
						// An unresolvable arcroleRef raises the arcrole-specific exception instead
						// of code 559.
						throw new XBRLValidationExceptionInvalidUseOfArcrole("Processing arcroleRef, URL " + arcRef.getHRef().toString()
								+ " cannot be resolved to an XML fragment");
					} else {
						addChild(myHrefURI);

						if (myHrefURI instanceof XBRLDocument && !(myHrefURI instanceof XBRLInstance)) {
							((XBRLDocument) myHrefURI).addParent(this);
							((XBRLDocument) myHrefURI).discoverDTS(this);
						}
					}
				}

				//// Para los linkbases embebidos
				Iterator<XBRLExtendedLink> myLinks = getDocumentRootNode().getExtendedLinks();
				// Extended links are discovered last, after every role and arcrole target is
				// already loaded.
				while (myLinks.hasNext()) {
					myLinks.next().discoverDTS(this);
				}
			} else {
				HashSet<String> roleRefKeys = new HashSet<String>();
				HashSet<String> arcRefKeys = new HashSet<String>();

				NodeInfo next;

				XBRLRoleRef roleRef;

				// Only roleRef and arcroleRef nodes are consumed here; any other collected node
				// stays in the list.
				Iterator<NodeInfo> collectedNodes = documentInfo.getCollectedNodes().iterator();
				while (collectedNodes.hasNext()) {
					NodeInfo ni = collectedNodes.next();
					// The Saxon node name is converted to a javax QName so it can be compared with
					// the standard roleRef and arcroleRef names.
					QName nodeName = XMLTools.javaxQName(new XdmNode(ni).getNodeName());

					// **********************
					// RoleRef
					// ***********************
					if (XBRLRoleRef.standardRoleRefQName.equals(nodeName)) {
						next = ni;

						roleRef = null;
						if (next instanceof XBRLRoleRef) {
							roleRef = (XBRLRoleRef) next;
						} else {
							roleRef = new XBRLRoleRef((XMLFragment) next);
						}

						getLinkbaseRootNode().validateDuplicateRole(roleRef, roleRefKeys);

						XMLDocumentURI myHrefURI = roleRef.getHRefDocument();

						if ((myHrefURI == null) || !(myHrefURI instanceof XBRLDocument)) {
							throw new XBRLValidationException(559, "Processing roleRef, URL " + roleRef.getHRef().toString()
									+ " cannot be resolved to an XML fragment");
						} else {
							this.addChild(myHrefURI);
							if (myHrefURI instanceof XBRLDocument && !(myHrefURI instanceof XBRLInstance)) {
								((XBRLDocument) myHrefURI).addParent(this);
								((XBRLDocument) myHrefURI).discoverDTS(this);
							}
							// Ya procesado, se retira de los nodos recogidos
							collectedNodes.remove();
						}
					} else if (XBRLArcroleRef.standardArcroleRefQName.equals(nodeName)) {
						next = ni;
						// **********************
						// ArcRef
						// ***********************

						XBRLArcroleRef arcRef = null;
						if (next instanceof XBRLArcroleRef) {
							arcRef = (XBRLArcroleRef) next;
						} else {
							arcRef = new XBRLArcroleRef((XMLFragment) next);
						}

						getLinkbaseRootNode().validateDuplicateArcrole(arcRef, arcRefKeys);

						XMLDocumentURI myHrefURI = arcRef.getHRefDocument();

						if ((myHrefURI == null) || !(myHrefURI instanceof XBRLDocument)) {
							throw new XBRLValidationExceptionInvalidUseOfArcrole("Processing arcroleRef, URL " + arcRef.getHRef().toString()
									+ " cannot be resolved to an XML fragment");
						} else {
							this.addChild(myHrefURI);

							if (myHrefURI instanceof XBRLDocument && !(myHrefURI instanceof XBRLInstance)) {
								((XBRLDocument) myHrefURI).addParent(this);
								((XBRLDocument) myHrefURI).discoverDTS(this);
							}
							// Ya procesado, se retira de los nodos recogidos
							collectedNodes.remove();
						}

					}
				}

				Iterator<XBRLExtendedLink> myLinks = getDocumentRootNode().getExtendedLinks();
				while (myLinks.hasNext()) {
					XBRLExtendedLink l1 = myLinks.next();
					l1.discoverDTS(this);
				}

				// Runs only after all extended links have been discovered, so it sees just the
				// nodes this pass left in the list.
				checkCleanDocumentInfo();
			}
			if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
				getContainer().log.log(Level.DEBUG, "End of DTS processing");
			}
		} catch (DTSDiscoveryException e) {
			throw e;
		} catch (XBRLRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DTSDiscoveryException(10, e, sourceLinkbase, getDTSKey().toString());
		}
	}

	/**
	 * Follows the document references in the order they were recorded.
	 */
	private void doDTSFilesInDocumentOrder() throws DTSDiscoveryException, LicenseVerificationException {
		try {
			// Keyed on the full target URI; for example, two locators naming the same schema load
			// it only once during this call.
			HashSet<URI> dtsLoadedDocuments = new HashSet<URI>(); // HashSet para
														// prevenir lectura
														// multiple de
														// documentos

			for (DTSDocumentReference document : ddInfo.getDtsChildrenDocuments()) {
				URI targetDocument = document.getTargetDocument();

				if (dtsLoadedDocuments.contains(targetDocument)) {
					continue; // no abundar
				}

				dtsLoadedDocuments.add(targetDocument);

				// Only these four reference kinds lead to loading; any other kind is ignored by
				// the switch.
				switch (document.getType()) {
					case ROLEREF:
					case ARCROLEREF:					
					case LINKBASEREF:					
					case LOC:
						String originalSourceDocument = document.getTargetDocument().getPath();
		
						// Takes the last path segment: "/a/b/c.xsd" gives "c.xsd", while "/a/b/"
						// gives an empty string and the reference is skipped.
						String localSourceDocument = originalSourceDocument.substring(originalSourceDocument.lastIndexOf('/') + 1);
		
						if ((localSourceDocument == null) || localSourceDocument.isEmpty()) { // si no hay documento capturado nada
						} else {
							XMLDocumentURI docURI = XBRLDocument.createDocument(getContainer(), document.getTargetDocument(), null, true, this);
		
							// A null result from createDocument is ignored, and no child is added.
							if (docURI != null) {
								this.addChild(docURI);
								if (docURI instanceof XBRLDocument && !(docURI instanceof XBRLInstance)) {
									((XBRLDocument) docURI).addParent(this);
									docURI.discoverDTS(this);
								}
							}
						}
						break;
				}
			}
		} catch (XBRLRuntimeException e) {
			// An interruption is rethrown unchanged so cancellation reaches the caller.
			if (e instanceof XBRLInterruptedException) {
				throw e;
			}

			// For code 510 the cause of the validation exception is rethrown, and the cast
			// requires that cause to be a DTSDiscoveryException.
			if (e.getCode() == 510) {
				throw (DTSDiscoveryException) e.getValidationException().getCause();
			}

			URI tmpSourceDocument = getDocumentURI();

			if (tmpSourceDocument == null) {
				tmpSourceDocument = URI.create("");
			}

			// Every other runtime error is wrapped as code 10, using this document's URI or an
			// empty string when there is none.
			throw new DTSDiscoveryException(10, e.getValidationException(), this, tmpSourceDocument.toString());
		}
	}

	/**
	 * The documentation methods all delegate to the root node, so they need a root node to be
	 * installed.
	 */
	public Iterator<XBRLDocumentation> getDocumentation() {
		return this.getLinkbaseRootNode().getDocumentation();
	}

	@Override
	public void addDocumentation(XBRLDocumentation documentation) {
		this.getLinkbaseRootNode().addDocumentation(documentation);
	}

	@Override
	public void removeDocumentation(XBRLDocumentation documentation) {
		this.getLinkbaseRootNode().removeDocumentation(documentation);
	}

	/**
	 * Validates the extended links and the children of this linkbase, using
	 * the cache of well known valid documents when it is enabled
	 */
	@Override
	protected XBRLValidationReport validateDocumentURI(XBRLCoreProcessor coreProcessor) {
		DTSContainer myDTS = getContainer();
		// The cache is used only when this container property is enabled.
		boolean useCachedDocuments = myDTS.isProperty("http://www.reportingstandard.com/properties/validation_cache_enabled");

		URI doc = null;

		if (useCachedDocuments) {
			doc = getDocumentURI();
			if (doc != null) {
				// A URI that already validated with no errors returns an empty report and skips
				// all checks.
				if (wellKnownValidDocumentsCache.contains(doc)) {
					return XBRLValidationReport.getEmptyValidationReport(myDTS);
				}
			}
		}

		XBRLValidationReport result = new XBRLValidationReport(myDTS);

		if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			getContainer().log.log(Level.DEBUG, "Validating linkbase: " + (getDocumentURI() == null ? "no URI linkbase" : doc));
		}

		Iterator<XBRLExtendedLink> extendedLinks = getDocumentRootNode().getExtendedLinks();

		while (extendedLinks.hasNext()) {
			// Extended links are checked first, then child documents, then the core processor, and
			// all results go into one report.
			result.merge(extendedLinks.next().validate(coreProcessor));
		}

		Iterator<XMLDocumentURI> children = getChildren();
		while (children.hasNext()) {
			result.merge(children.next().validate(coreProcessor));
		}

		if (LogUtils.isEnabledFor(getContainer().log, Level.DEBUG)) {
			getContainer().log.log(Level.DEBUG, "End of XBRL 2.1 validation. Linkbase: " + (doc == null ? "no URI linkbase" : doc));
		}

		result.merge(coreProcessor.validate(this));

		if (useCachedDocuments && doc != null) {
			// Only reports with no errors are cached, so a document that has errors is validated
			// again on every call.
			if (result.isEmpty()) {
				wellKnownValidDocumentsCache.add(doc);
			}
		}

		return result;
	}

	/**
	 * Documents the processor treats as standard get an empty report; for the others, href errors
	 * are collected into the report instead of thrown.
	 */
	@Override
	protected XBRLValidationReport validateEFM(EFMProcessor efmProc) {
		XBRLValidationReport result = new XBRLValidationReport(efmProc.getContainer());
		if (!efmProc.isStandard(this.getDocumentURI())) {
			//Excepciones propias de la raiz del linkbase
			XBRLRoleRef refRole;
			XBRLArcroleRef refArcRole;

			XPathOnXMLFragment xpathroot = this.getDocumentRootNode().getXPath();

			for (XdmItem nextl1 : xpathroot.evaluateList(this.getDocumentRootNode().getXPathToRoot() + "/_rs__link:roleRef")) {
				NodeInfo next = ((XdmNode) nextl1).getUnderlyingNode();

				refRole = null;
				if (next instanceof XBRLRoleRef) {
					refRole = (XBRLRoleRef) next;
				} else {
					refRole = new XBRLRoleRef((XMLFragment) next);
				}

				try {
					efmProc.validateEFMURI(refRole.getHRef());
				} catch (EFMValidationException e) {
					e.addPrefixMessage("Validating xlink:href attribute on roleRef");
					result.addException(e);
				}
			}

			for (XdmItem nextl1 : xpathroot.evaluateList(this.getDocumentRootNode().getXPathToRoot() + "/_rs__link:arcroleRef")) {
				NodeInfo next = ((XdmNode) nextl1).getUnderlyingNode();

				refArcRole = null;
				if (next instanceof XBRLArcroleRef) {
					refArcRole = (XBRLArcroleRef) next;
				} else {
					refArcRole = new XBRLArcroleRef((XMLFragment) next);
				}

				try {
					efmProc.validateEFMURI(refArcRole.getHRef());
				} catch (EFMValidationException e) {
					e.addPrefixMessage("Validating xlink:href attribute on arcroleRef");
					result.addException(e);
				}

				// The arcroleRef must point to a standard document
				if (!efmProc.isStandard(refArcRole.getHRef())) {
					result.addException(new EFMArcroleRefMustBeStandard(refArcRole));
				}
			}

			// Holds the first extended link's name, which is never updated, so each link is
			// compared with the first one. For example, presentationLink, calculationLink,
			// calculationLink gives two exceptions.
			QName prevExtLinkQName = null;

			// Validacion recursiva a los hijos
			Iterator<XBRLExtendedLink> extendedLinks = getDocumentRootNode().getExtendedLinks();

			while (extendedLinks.hasNext()) {
				XBRLExtendedLink extendedLink = extendedLinks.next();

				// All extended links in the linkbase must have the same element name
				if (prevExtLinkQName == null) {
					prevExtLinkQName = extendedLink.getNodeName();
				} else {
					if (!extendedLink.getNodeName().equals(prevExtLinkQName)) {
						result.addException(new EFMdistinctExtendedLinks(this, prevExtLinkQName, extendedLink.getNodeName()));
					}
				}

				result.merge(extendedLink.validate(efmProc));
			}

			// The superclass EFM checks run after this linkbase's own checks.
			result.merge(super.validateEFM(efmProc));
		}

		return result;
	}

	/**
	 * Always returns an empty report for linkbases.
	 */
	@Override
	protected XBRLValidationReport validateFRTA(QualityProcessor processor) {
		return new XBRLValidationReport(getContainer());
	}

	/**
	 * Reads the container's infoset first, then stops if the container report already has
	 * exceptions or a stop was requested. The flag is set before reading, so a nested call during
	 * reading returns at once, and the reading state is reset in finally even if reading throws.
	 */
	@Override
	public void readInfoset() throws XBRLValidationException {
		getContainer().readInfoset();

		if (this.getContainer().getValidationReport().getExceptions().hasNext()) {
			return;
		}

		if (getContainer().shouldStop()) {
			return;
		}

		if (infosetReaded || getLinkbaseRootNode() == null) {
			return;
		}

		infosetReaded = true;
		this.setReadingInfoset(true);

		try {
			getLinkbaseRootNode().readInfoset();
		} finally {
			this.setReadingInfoset(false);
		}
	}

	/**
	 * Get the role for a linkbaseRef pointing to this linkbase, derived from
	 * the type of the extended links found in the linkbase
	 * 
	 * @return The role to write in the linkbaseRef, or null if the linkbase
	 *         has no known extended links. Note that 1 level linkbase admits
	 *         only a single type of extended link
	 */
	public String getRoleRef() throws XBRLSerializationException {
		// The first recognised extended link type sets the role, and a later link of a different
		// type throws. For example, a label link followed by a calculation link fails on the
		// calculation check. Link types outside these five neither set the role nor conflict with
		// it.
		String roleRef = null;
		// A linkbase whose tree is not read into the configuration has no known extended links.
		if (this.getDocumentRootNode() == null)
			return null;

		Iterator<XBRLExtendedLink> extendedLinks = this.getDocumentRootNode().getExtendedLinks();

		while (extendedLinks.hasNext()) {
			XBRLExtendedLink extLink = extendedLinks.next();

			if (extLink instanceof LabelLinkbase && roleRef == null) {
				roleRef = "http://www.xbrl.org/2003/role/labelLinkbaseRef";
			}
			if (extLink instanceof LabelLinkbase && roleRef != null && !roleRef.equals("http://www.xbrl.org/2003/role/labelLinkbaseRef")) {
				throw new XBRLSerializationException("RoleRef for Label Linkbase must be http://www.xbrl.org/2003/role/labelLinkbaseRef");
			}

			if (extLink instanceof CalculationLinkbase && roleRef == null) {
				roleRef = "http://www.xbrl.org/2003/role/calculationLinkbaseRef";
			}
			if (extLink instanceof CalculationLinkbase && roleRef != null
					&& !roleRef.equals("http://www.xbrl.org/2003/role/calculationLinkbaseRef")) {
				throw new XBRLSerializationException("RoleRef for Calculation Linkbase must be http://www.xbrl.org/2003/role/calculationLinkbaseRef");
			}

			if (extLink instanceof DefinitionLinkbase && roleRef == null) {
				roleRef = "http://www.xbrl.org/2003/role/definitionLinkbaseRef";
			}
			if (extLink instanceof DefinitionLinkbase && roleRef != null
					&& !roleRef.equals("http://www.xbrl.org/2003/role/definitionLinkbaseRef")) {
				throw new XBRLSerializationException("RoleRef for Definition Linkbase must be http://www.xbrl.org/2003/role/definitionLinkbaseRef");
			}

			if (extLink instanceof ReferenceLinkbase && roleRef == null) {
				roleRef = "http://www.xbrl.org/2003/role/referenceLinkbaseRef";
			}
			if (extLink instanceof ReferenceLinkbase && roleRef != null
					&& !roleRef.equals("http://www.xbrl.org/2003/role/referenceLinkbaseRef")) {
				throw new XBRLSerializationException("RoleRef for Reference Linkbase must be http://www.xbrl.org/2003/role/referenceLinkbaseRef");
			}

			if (extLink instanceof PresentationLinkbase && roleRef == null) {
				roleRef = "http://www.xbrl.org/2003/role/presentationLinkbaseRef";
			}
			if (extLink instanceof PresentationLinkbase && roleRef != null
					&& !roleRef.equals("http://www.xbrl.org/2003/role/presentationLinkbaseRef")) {
				throw new XBRLSerializationException("RoleRef for Presentation Linkbase must be http://www.xbrl.org/2003/role/presentationLinkbaseRef");
			}
		}

		return roleRef;
	}

	/**
	 * Method 2 regenerates the document from the root node tree after processRSComment; method 1
	 * returns the stored source nodes and fails if there are none; any other method value throws.
	 */
	@Override
	public XMLDocumentImpl generateDocNode() throws XBRLSerializationException {
		if (getContainer().getSerializationMethod() == 2) {
			processRSComment();
			return new XMLDocumentImpl(this.getDocumentRootNode().generateNode().getPhysicalRoot());
		} else if (getContainer().getSerializationMethod() == 1) {
			if (oldSchemaNodes != null) {
				XMLDocumentImpl docNodes = new XMLDocumentImpl(oldSchemaNodes);
				return docNodes;
			} else {
				throw new XBRLSerializationException(
						"The DTSContainer is configured to store the original documents. But the source nodes for this document does not exists.");
			}
		} else {
			throw new XBRLSerializationException("Unable to serialize instance. Unknown instance mode.");
		}
	}

	/**
	 * Reads each extended link's resources only when there is no collected node info.
	 */
	@Override
	protected void readElementsWithId() throws XBRLValidationException {
		if (documentInfo == null) {
			Iterator<XBRLExtendedLink> findExtendedLinks = this.getDocumentRootNode().getExtendedLinks();
			while (findExtendedLinks.hasNext()) {
				XBRLExtendedLink nodeFound = findExtendedLinks.next();
				nodeFound.readResources();
			}
		}
	}

	/**
	 * Does nothing for linkbases, so ID changes on fragments are not propagated from here.
	 */
	@Override
	protected void updateUsedElementIds(XMLFragment origNode, String newId, String oldId) {
	}
}
