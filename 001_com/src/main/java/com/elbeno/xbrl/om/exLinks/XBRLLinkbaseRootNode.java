/*
 * Models the root element of an XBRL linkbase document, from reading it through validating it to
 * writing it back out. On reading, readExtendedLinks gathers the extended links, either from
 * parse-time document info or from an XPath query, registers them and hands their keys to their
 * DTSBase. readInfoset then validates the roleRef and arcroleRef children while holding the
 * linkbase lock. generateRootNode rebuilds the children for output: roleRefs, arcroleRefs,
 * documentation, then extended links, each placed with a position helper. It then merges
 * xsi:schemaLocation into the parent document's root node. documentInfo and the documentation list
 * are both filled lazily, and clear() resets both to null.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateArcroleException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateRoleException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfArcrole;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionURIMustBeAbsolute;
import com.elbeno.xbrl.om.sax.XBRLDocumentInfo;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class XBRLLinkbaseRootNode extends XBRLDocumentRootNode {
	private static final long serialVersionUID = -197875741755917195L;
	
	/**
	 * Parse-time collected nodes for this document, set through setEmbeddedDocumentInfo or fetched
	 * lazily from the root document; while it stays null the readers fall back to XPath queries
	 * over the children.
	 */
	private XBRLDocumentInfo documentInfo = null;
	/**
	 * Null until first needed; addDocumentation and getDocumentation load the document's existing
	 * documentation elements before using it.
	 */
	private List<XBRLDocumentation> documentation = null;
	
	private XBRLLinkbaseRootNode(DTSContainer container) {
		super(container);
	}

	private XBRLLinkbaseRootNode(DTSContainer container, QName qname) {
		super(container, qname);
	}
	
	/**
	 * Creates a new linkbase root node
	 * @param cont The {@link com.elbeno.xbrl.om.DTSContainer}
	 */
	public static XBRLLinkbaseRootNode make(DTSContainer cont) {
		// The node is built with the linkbase element name, and its type annotation is looked up
		// for that same name in the node's configuration, so a fresh node carries schema type
		// information before any children are added.
		XBRLLinkbaseRootNode ret =new XBRLLinkbaseRootNode(cont,XBRLLinkbase.linkbaseDocNode);
		ret.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(ret.getConfiguration(), XBRLLinkbase.linkbaseDocNode));
		return ret;
	}

	public XBRLLinkbaseRootNode(XBRLLinkbaseRootNode other) {
		super(other);
		
		replace(other);
	}

	private XBRLLinkbaseRootNode(DTSContainer cont,XBRLLinkbaseRootNode node) {
		super(cont,node);
	}
	
	@Override
	protected void readExtendedLinks() {
		// Links are collected into a local list first, so each one is registered on this node
		// before any DTSBase is told about it.
		LinkedList<XBRLExtendedLink> extLinks =new LinkedList<XBRLExtendedLink>();
		
		// Use the collected document info if available
		if (documentInfo == null)
			documentInfo =getRootDocument().getXBRLDocumentInfo();
		// Collected nodes are already typed, so they are cast directly; the XPath branch instead
		// selects every child whose xlink type attribute is "extended" and unwraps the underlying
		// node.
		if (documentInfo !=null) {

			for (NodeInfo nodeInfo: documentInfo.getExtendedLinks())
				extLinks.add((XBRLExtendedLink) nodeInfo);
		} else {
	
			// Otherwise query the extended links with XPath
			for (XdmSequenceIterator iter =getXPath().evaluateList("*[@_rs__xlink:type=\"extended\"]").iterator(); iter.hasNext(); ) {
				XBRLExtendedLink extLink =(XBRLExtendedLink) ((XdmNode) iter.next()).getUnderlyingNode();
				extLinks.add(extLink);
			}
			
		}
		// Groups link keys per DTSBase, keeping document order within each group. Example: links
		// k1 and k2 with base A and k3 with base B give {A:[k1,k2], B:[k3]}, so A receives k1 then
		// k2 and B receives k3.
		HashMap<DTSBase,LinkedList<Integer>> byBase =new HashMap<DTSBase,LinkedList<Integer>>();
		for (XBRLExtendedLink extLink: extLinks) {
			addExtendedLink(extLink);
			
			// group by DTSBase
			DTSBase base =extLink.getDTSBase();
			LinkedList<Integer> links =byBase.get(base);
			if (links == null) {
				links =new LinkedList<Integer>();
				byBase.put(base,links);
			}
			links.add(extLink.getDTSKey());
			
		}
		
		// Add to the DTSBase's
		for (Map.Entry<DTSBase,LinkedList<Integer>> entry: byBase.entrySet()) {
			DTSBase target =entry.getKey();
			for (Integer extLinkKey: entry.getValue())  {
				target.addExtendedLink(extLinkKey);
			}
		}
		
	}
	
	/**
	 * The list must exist before the loop, because addDocumentation calls back into
	 * readDocumentation whenever the list is null; creating it first stops that recursion.
	 */
	private void readDocumentation() {
		if (documentation == null)
			documentation =new LinkedList<XBRLDocumentation>();
		
		// Load documentation
		for (XdmSequenceIterator iter =getXPath().evaluateList("link:documentation").iterator(); iter.hasNext(); ) {
			XMLFragment fragment =(XMLFragment) ((XdmNode) iter.next()).getUnderlyingNode();
			addDocumentation(new XBRLDocumentation(getLinkbase(),fragment));
		}
	}

	/**
	 * Does nothing if documentation was never loaded.
	 */
	protected void removeDocumentation(XBRLDocumentation documentation) {
		if (this.documentation != null) {
			this.documentation.remove(documentation);
		}
	}
	
	public void setEmbeddedDocumentInfo(XBRLDocumentInfo embeddedDocumentInfo) {
		this.documentInfo =embeddedDocumentInfo;
	}

	/**
	 * Nothing happens when the new linkbase has no root node or already uses this one. Otherwise
	 * this node takes over the other root node's documentation list, the same list object and not
	 * a copy, under the new linkbase's lock, and then switches its root document.
	 */
	public void setLinkbase(XBRLLinkbase newLinkbase) {
		XBRLLinkbaseRootNode rootNode =newLinkbase.getLinkbaseRootNode();
		if (rootNode == null || this == rootNode)
			return;

		newLinkbase.lock();
		try {
			documentation =rootNode.documentation;
		} finally {
			newLinkbase.release();
		}
		
		// Finally, switch the root document
		setRootDocument(newLinkbase);
	}
	
	/**
	 * The first add loads the documentation already present in the document, so an added entry is
	 * appended after those.
	 */
	protected void addDocumentation(XBRLDocumentation documentation) {
		if (this.documentation == null)
			readDocumentation();
		this.documentation.add(documentation);
	}
	
	// Recycle necessary data structures
	public void clear() throws Throwable {
		// Each entry is cleared before the list is dropped; setting the field to null makes a
		// later getDocumentation re-read from the document.
		if (documentation !=null) {
			for (XBRLDocumentation doc: documentation)
				doc.clear();
			
			documentation.clear();
			documentation =null;
		}
		
		documentInfo =null;

		// Do the clearing
		super.clear();
	}

	public XBRLLinkbaseRootNode clone() {
		return new XBRLLinkbaseRootNode(this);
	}
	public XBRLLinkbaseRootNode clone(DTSContainer destContainer) {
		return new XBRLLinkbaseRootNode(destContainer,this);
	}

	/**
	 * Children are regenerated from the object model in schema order: roleRefs, arcroleRefs,
	 * documentation, extended links. Any XBRLRuntimeException raised while collecting roles or
	 * arcroles is rethrown as an XBRLSerializationException.
	 */
	public XBRLLinkbaseRootNode generateRootNode() throws XBRLSerializationException {
		super.generateNode();
		
		// Reset for re-allocation
		resetElements();
		
		// Add the roleRef elements
		Iterator<XBRLExtendedLink> links =getExtendedLinks();
		// Holds role types and arcrole types together, so each type gets exactly one reference
		// element across all extended links, whether it is used as a link role, a resource role, a
		// targetRole or an arc's arcrole.
		HashSet<Object> roleTypes =new HashSet<Object>();
		try {
			while (links.hasNext()) {
				XBRLExtendedLink link =links.next();
				
				// extLink roleRef
				XBRLRoleType linkRole =link.getRoleType();
				// Static and virtual role types never get a roleRef; only role types that will be
				// declared by reference are written.
				if (!linkRole.isStatic() && !linkRole.isVirtual() && !roleTypes.contains(linkRole)) {
					roleTypes.add(linkRole);
					XBRLRoleRef roleRef =linkRole.getRoleRef(getContainer());
					link(roleRef);
						
					// Create the node
					roleRef.generateNode();
				}
				
				// resources' roleRef.
				Iterator<XBRLResource> resources =null;
				// A failure while listing resources means the link did not validate, so
				// serialization is stopped here.
				try {
					resources =link.getResources();
				} catch (XBRLRuntimeException xbrlErr) {
					throw new XBRLSerializationException("XBRLValidationException errors found, cannot serialize linkbase",xbrlErr);
				}
				while (resources.hasNext()) {
					XBRLRoleType resourceType =resources.next().getRoleType();
					// Resource roles can be null, unlike the link role above, so null is checked
					// before the other tests.
					if (resourceType != null && !resourceType.isStatic() && !resourceType.isVirtual() && !roleTypes.contains(resourceType)) {
						roleTypes.add(resourceType);
						XBRLRoleRef roleRef =resourceType.getRoleRef(getContainer());
						link(roleRef);			
						
						// Create the node
						roleRef.generateNode();
					}
				}
				
				// Roles referenced by the targetRole attribute of relationships
				Iterator<XBRLRelationship> relations =null;
				try {
					relations =link.getRelationships();
				} catch (XBRLRuntimeException xbrlErr) {
					throw new XBRLSerializationException("Cannot serialize relationships due to an XBRLRuntimeException",xbrlErr); 
				}
				while (relations.hasNext()) {
					XBRLRelationship relation =relations.next();
					
					// target role
					String targetRole =relation.getAttributeValue(XDTProcessor.targetRole);
					// Only a non-empty targetRole attribute on an arc can add a roleRef; the first
					// role type registered for that URI in the container is the one referenced.
					if (targetRole != null && !"".equals(targetRole)) {
						// Find the roleType and see if we've already created it
						XBRLRoleType roleType =null;
						try {
							roleType =getContainer().getRoleType(targetRole).get(0);
						} catch (IndexOutOfBoundsException outOfBounds) {
							// If we couldn't find the roleType, there is nothing to reference
						}
						
						// The type is marked after its node is generated; the set is only
						// consulted for later relationships, so the order has the same effect as
						// in the branches above.
						if (roleType !=null && !roleType.isStatic() && !roleType.isVirtual() && !roleTypes.contains(roleType)) {
							// Add the reference
							XBRLRoleRef roleRef =roleType.getRoleRef(getContainer());
							link(roleRef);
							
							// Create the node
							roleRef.generateNode();
							
							roleTypes.add(roleType);							
						}
					}
				}
			}
		} catch (XBRLRuntimeException xbrlErr) {
			throw new XBRLSerializationException("Cannot serialize linkbase due to an XBRLValidationException",xbrlErr);
		}
		try {
			// Add arcrole(s) referenced in the base-set
			links =getExtendedLinks();
			while (links.hasNext()) {
				XBRLExtendedLink link =links.next();
	
				Iterator<XBRLRelationship> relations =null;
				try {
					relations =link.getRelationships();
				} catch (XBRLRuntimeException xbrlErr) {
					throw new XBRLSerializationException("Cannot serialize relationships due to an XBRLRuntimeException",xbrlErr); 
				}
				while (relations.hasNext()) {
					XBRLArcroleType arcTarget =relations.next().getArcroleType();
					// Arcrole types go into the same set as role types; static or virtual
					// arcroles, and ones already referenced, are skipped.
					if (arcTarget.isVirtual() || arcTarget.isStatic() || roleTypes.contains(arcTarget))
						continue; 
					
					// Mark it
					roleTypes.add(arcTarget); 
					
					// Get the arcroleRef
					XBRLArcroleRef arcRef =arcTarget.getArcroleRef(getContainer());
					
					// Link it
					link(arcRef);
					
					// Serialize
					arcRef.generateNode();
				} // relations.hasNext()
									
			} // links.hasNext()
		} catch (XBRLRuntimeException xbrlErr) {
			throw new XBRLSerializationException("Cannot serialize linkbase due to an XBRLValidationException",xbrlErr);			
		}
		
		// Documentation next
		Iterator<XBRLDocumentation> documentation =getDocumentation();
		while (documentation.hasNext())
			link(documentation.next().generateNode());

		// The extended links
		links =getExtendedLinks();
		while (links.hasNext())
			link(links.next().generateNode());
		
		// Configure the schema locations
		StringBuilder schemas =new StringBuilder();
		final NamespaceBinding xsiUri =new NamespaceBinding("xsi","http://www.w3.org/2001/XMLSchema-instance");
		QName schemaLocQName =new QName(xsiUri.getURI(),"schemaLocation",xsiUri.getPrefix());
		// Namespaces that already have a schemaLocation entry or need none; the four XBRL and
		// XLink namespaces are seeded so they are never written.
		HashSet<String> caughtUri =new HashSet<String>();
		caughtUri.add("http://www.xbrl.org/2003/instance");
		caughtUri.add("http://www.xbrl.org/2003/linkbase");
		caughtUri.add("http://www.xbrl.org/2003/XLink");
		caughtUri.add("http://www.w3.org/1999/xlink");

		HashMap<String,String> schemaLocs =new HashMap<String,String>();
		String schemaLocationTxt =getAttributeValue(schemaLocQName);
		if (schemaLocationTxt !=null) {
			// Tokens are read as namespace/location pairs, and the first pair for a namespace
			// wins. Example: "ns1 a.xsd ns2" yields ns1→a.xsd, and the unpaired trailing ns2 is
			// dropped. After parsing, the attribute is removed from this node, because the merged
			// value is written on the parent.
			StringTokenizer schemaLocTok =new StringTokenizer(schemaLocationTxt.trim()," ");
			while (schemaLocTok.hasMoreTokens()) {
				String ns =schemaLocTok.nextToken();
				if (!schemaLocTok.hasMoreTokens())
					break;
				String loc =schemaLocTok.nextToken();
				if (!schemaLocs.containsKey(ns)) {
					schemaLocs.put(ns,loc);
					caughtUri.add(ns);
	
					if (schemas.length() > 0)
						schemas.append(" ");
					schemas.append(ns);
					schemas.append(" ");
					schemas.append(loc);
				}
			} // has more tokens
			
			// Remove it from ourself
			delAttribute(schemaLocQName);
		}
		
		// Merge the schemaLocation of the parent document
		final XBRLDocumentRootNode parentNode =getParentDocument().getDocumentRootNode();
		// The parent's own pairs are merged after this node's, so for a namespace given in both,
		// the location from this node is kept.
		schemaLocationTxt =parentNode.getAttributeValue(schemaLocQName);
		if (schemaLocationTxt !=null) {
			StringTokenizer schemaLocTok =new StringTokenizer(schemaLocationTxt.trim()," ");
			while (schemaLocTok.hasMoreTokens()) {
				String ns =schemaLocTok.nextToken();
				if (!schemaLocTok.hasMoreTokens())
					break;
				String loc =schemaLocTok.nextToken();
				if (!schemaLocs.containsKey(ns)) {
					schemaLocs.put(ns,loc);
					caughtUri.add(ns);
	
					if (schemas.length() > 0)
						schemas.append(" ");
					schemas.append(ns);
					schemas.append(" ");
					schemas.append(loc);
				}
			} // has more tokens
		}
		
		// Place any missing schemas into the schemaLocation of our parent
		NamespaceBinding[] declaredNamespaces =getDeclaredNamespaces(null);
		// Each namespace declared on this node that has no location yet, and is not the parent
		// taxonomy's target namespace, gets an entry if a location can be found.
		for (int nsCount =0; nsCount < declaredNamespaces.length; nsCount++) {
			final String ns =declaredNamespaces[nsCount].getURI();

			// Don't dupe or generate for our target-namespace
			if (caughtUri.contains(ns) 
					|| (parentNode instanceof XBRLTaxonomyRootNode 
							&& ns.equals(((XBRLTaxonomyRootNode) parentNode).getTaxonomy().getTargetNamespace())))
				continue;
			
			// Lookup this namespace
			XBRLTaxonomy schemaDoc =null;
			// A schema cached in the container for the namespace takes precedence; a location
			// parsed from schemaLocation is used only when no schema is cached.
			Iterator<XBRLTaxonomy> schemas_iter =getContainer().cacheSchemaByNamespace(ns);
			String location =null;
			if (schemas_iter.hasNext()) {
				// Add it
				schemaDoc =schemas_iter.next();
			} else {
				location =schemaLocs.get(ns);
			}
			if (schemaDoc !=null || location !=null) {			
				if (schemas.length() > 0)
					schemas.append(" ");
	
				// Append it
				schemas.append(ns);
				schemas.append(" ");
			
				// Now the schema location
				URI relURI =null;
				URI ourURI =getBase();
				// A cached schema supplies its document URI; a parsed location is relativized
				// against this node's base. Either result is relativized again against the base
				// before it is appended.
				if (schemaDoc !=null)
					relURI =schemaDoc.getDocumentURI();
				else if (location !=null) {
					try {
						relURI =URITools.relativizeMore(ourURI,new URI(location));
					} catch (URISyntaxException e) {
						throw new XBRLSerializationException("Invalid URI creating schemaLocation for namespace " + ns + ". The invalid URL is " + location);
					}
				}
					
				// Could be the schema was not an external schema (namespace used)
				if (relURI == null)
					throw new XBRLSerializationException("Taxonomy schema for targetNamespace " + ns + " does not have an URL.");
					
				// Relativize and generate
				schemas.append(URITools.fixFileSchemeURIToString(URITools.relativizeMore(ourURI, relURI)));	
				// Recording the namespace prevents a second entry if the same URI is declared
				// again under another prefix.
				caughtUri.add(ns);
			}		
		}
		
		// Finally add the attribute to the parent document!
		if (schemas.length() > 0) {
			// The merged value goes onto the parent document's root node, never onto this node; an
			// empty result adds no attribute.
			parentNode.addAttribute(schemaLocQName, schemas.toString());
		}
		
		return this;
	}

	/**
	 * Each link overload adds the child only if it is not already present, at the position its
	 * helper computes.
	 */
	private void link(XBRLRoleRef ref) {
		if (!childExists(ref))
			addChildNodeAt(this,ref,getNewRoleRefPosition());
	}
	private void link(XBRLArcroleRef ref) {
		if (!childExists(ref))
			addChildNodeAt(this,ref,getNewArcroleRefPosition());
	}
	private void link(XBRLDocumentation documentation) {
		if (!childExists(documentation))
			addChildNodeAt(this,documentation,getNewDocumentationPosition());
	}
	private void link(XBRLExtendedLink extendedLink) {
		if (!childExists(extendedLink))
			addChildNodeAt(this,extendedLink,getNewExtendedLinkPosition());
	}
	
	/**
	 * Each helper passes findPosition the child types that belong at or before the new element.
	 * The lists grow by one type at a time, roleRef, then arcroleRef, then documentation, then
	 * extended link, which keeps that order among the children.
	 */
	private int getNewRoleRefPosition() {
		LinkedList orderedTypes =new LinkedList();
		orderedTypes.add(XBRLRoleRef.class);
		return findPosition(orderedTypes);
	}
	private int getNewArcroleRefPosition() {
		LinkedList orderedTypes =new LinkedList();
		orderedTypes.add(XBRLRoleRef.class);
		orderedTypes.add(XBRLArcroleRef.class);
		return findPosition(orderedTypes);
	}
	private int getNewDocumentationPosition() {
		LinkedList orderedTypes =new LinkedList();
		orderedTypes.add(XBRLRoleRef.class);
		orderedTypes.add(XBRLArcroleRef.class);
		orderedTypes.add(XBRLDocumentation.class);
		return findPosition(orderedTypes);
	}
	private int getNewExtendedLinkPosition() {
		LinkedList orderedTypes =new LinkedList();
		orderedTypes.add(XBRLRoleRef.class);
		orderedTypes.add(XBRLArcroleRef.class);
		orderedTypes.add(XBRLDocumentation.class);
		orderedTypes.add(XBRLExtendedLink.class);
		return findPosition(orderedTypes);
	}

	/**
	 * The second null check makes sure the caller always gets an iterator, even if the read
	 * produced no list.
	 */
	protected Iterator<XBRLDocumentation> getDocumentation() {
		if (documentation == null)
			readDocumentation();
		
		if (documentation == null)
			documentation =new LinkedList<XBRLDocumentation>();
		
		return documentation.iterator();
	}
		
	public XBRLLinkbase getLinkbase() {
		return (XBRLLinkbase) getRootDocument();
	}
	
	/**
	 * Scans the roleRef children linearly and returns the first whose roleURI attribute equals the
	 * argument, or null if there is none.
	 */
	public XBRLRoleRef getRoleRef(String roleURI) {
		XMLFragment.NodeNameIterator<XBRLRoleRef> iter =new XMLFragment.NodeNameIterator<XBRLRoleRef>(this,XBRLRoleRef.standardRoleRefQName,XBRLRoleRef.class);
		while (iter.hasNext()) {
			XBRLRoleRef ref =iter.next();
			if (roleURI.equals(ref.getAttributeValue(XBRLRoleRef.roleURI)))
				return ref;
		}
		
		return null;
	}
	
	/**
	 * Returns at once if the container has been told to stop. roleRefs are validated before
	 * arcroleRefs, and both before the container reads its own infoset. The reading flag is always
	 * reset and the lock released in the finally block, even when validation throws.
	 */
	void readInfoset() throws XBRLValidationException {
		if (getContainer().shouldStop()) 
			return;
		
		// For passing to sub-routines
		XBRLLinkbase linkbase =getLinkbase();
		linkbase.lock();
		try {
			
			linkbase.setReadingInfoset(true);
			
			// Read the documentInfo if not set yet
			if (documentInfo == null)
				documentInfo =linkbase.getXBRLDocumentInfo();
			
			// Get rid of the list of nodes for this document
			if (documentInfo != null)
				documentInfo.getCollectedNodes().remove(XBRLLinkbase.linkbaseDocNode);
			
			readRoleRef();
			
			readArcroleRef();
			
			getContainer().readInfoset();
			
		} finally {
			linkbase.setReadingInfoset(false);
			linkbase.release();
		}
	}
	
	/**
	 * Each roleRef is checked for an absolute, non-duplicated roleURI within this linkbase, and
	 * for an href that resolves to an element.
	 */
	@SuppressWarnings("unchecked")
	private void readRoleRef() throws XBRLValidationException {
		// Check for duplicate recognition now
		HashSet<String> recognizedRoles =new HashSet<String>();
		
		// Use the collected nodes
		XBRLLinkbase linkbase =getLinkbase();
		if (documentInfo == null)
			documentInfo =linkbase.getXBRLDocumentInfo();
		if (documentInfo != null) {
			
			// Process the list of roleRef's instead
			List<NodeInfo> roleRefs =documentInfo.getCollectedNodes().get(XBRLRoleRef.standardRoleRefQName);
			// Only collected nodes that are already XBRLRoleRef instances are validated on this
			// path. The XPath path instead wraps plain fragments in a new XBRLRoleRef.
			if (roleRefs != null) {
				for (NodeInfo nodeInfo: roleRefs) {
					if (nodeInfo instanceof XBRLRoleRef) {
						XBRLRoleRef roleRef =(XBRLRoleRef) nodeInfo;
						// Validate
						validateDuplicateRole(roleRef,recognizedRoles);
						
						// Make sure this actually points to a roleType element
						validateRoleRefTarget(roleRef);
					}
				}
			}
			
			// GC this
			documentInfo.getCollectedNodes().remove(XBRLRoleRef.standardRoleRefQName);
			// The roleRef entry is removed before checkCleanDocumentInfo runs, so the consumed
			// nodes are not counted as remaining.
			linkbase.checkCleanDocumentInfo();
			
		} else {
			for (XdmSequenceIterator iter =getXPath().evaluateList("_rs__link:roleRef").iterator(); iter.hasNext(); ) {
				
				// Get it
				NodeInfo nodeInfo =((XdmNode) iter.next()).getUnderlyingNode();
				
				XBRLRoleRef roleRef =null;
				if (nodeInfo instanceof XBRLRoleRef)
					roleRef =(XBRLRoleRef) nodeInfo;
				else
					roleRef =new XBRLRoleRef((XMLFragment) nodeInfo);
				
				// Validate
				validateDuplicateRole(roleRef,recognizedRoles);
				
				// Make sure this actually points to a roleType element
				validateRoleRefTarget(roleRef);
			}
		}
	}
	
	/**
	 * The document is loaded from the href with its fragment removed, resolved against the
	 * roleRef's base. The full href, fragment included, is then resolved as an XPointer inside it.
	 * Discovery and license failures are wrapped in runtime exceptions carrying validation codes
	 * 510 and 504.
	 */
	private void validateRoleRefTarget(XBRLRoleRef roleRef) throws XBRLValidationException {
		URI href =roleRef.getHRef();
		URI path =URITools.removeFragment(href);
		URI base =roleRef.getBase();
		
		// Load the target document
		try {
			XMLDocumentURI loadDoc =XBRLDocument.createDocument(getContainer(),XBRLDocument.resolveURI(base, path),null,true,getLinkbase());
			// The target is checked only when loading yields an XBRLDocument; any other result
			// passes without an XPointer check.
			if (loadDoc != null && loadDoc instanceof XBRLDocument) {
				if (getContainer().resolveXPointer(href, loadDoc) == null)
					throw new XBRLValidationException(559,"Processing roleRef, URL " + href + " cannot be resolved to an XML fragment");
			}
		} catch (DTSDiscoveryException discoveryException) {
			throw new XBRLRuntimeException("DTS Discovery Exception while reading roleRef elements",new XBRLValidationException(510, discoveryException));
		} catch (LicenseVerificationException licenseErr) {
			throw new XBRLRuntimeException("License Verification Exception while reading roleRef elements", new XBRLValidationException(504, licenseErr));
		}

	}

	/**
	 * Mirrors readRoleRef for arcroleRef elements, with its own duplicate set, so a roleURI and an
	 * arcroleURI with the same text do not clash.
	 */
	@SuppressWarnings("unchecked")
	private void readArcroleRef() throws XBRLValidationException {
		// Check for duplicate recognition now
		HashSet<String> recognizedArcroles =new HashSet<String>();
		
		// Use the collected nodes
		XBRLLinkbase linkbase =getLinkbase();
		if (documentInfo == null)
			documentInfo =linkbase.getXBRLDocumentInfo();
		if (documentInfo != null) {
			
			// Process the list of arcroleRef's instead
			List<NodeInfo> arcroleRefs =documentInfo.getCollectedNodes().get(XBRLArcroleRef.standardArcroleRefQName);
			if (arcroleRefs != null) {
				for (NodeInfo nodeInfo: arcroleRefs) {
					if (nodeInfo instanceof XBRLArcroleRef) {
						XBRLArcroleRef arcroleRef =(XBRLArcroleRef) nodeInfo;
						// Validate
						validateDuplicateArcrole(arcroleRef,recognizedArcroles);
						
						// Make sure this actually points to an arcroleType element
						validateArcroleRefTarget(arcroleRef);
					}
				}
			}
			
			// GC this
			documentInfo.getCollectedNodes().remove(XBRLArcroleRef.standardArcroleRefQName);
			linkbase.checkCleanDocumentInfo();
		} else {
			for (XdmSequenceIterator iter =getXPath().evaluateList("_rs__link:arcroleRef").iterator(); iter.hasNext(); ) {
				
				// Get it
				NodeInfo nodeInfo =((XdmNode) iter.next()).getUnderlyingNode();
				
				XBRLArcroleRef arcroleRef =null;
				if (nodeInfo instanceof XBRLArcroleRef)
					arcroleRef =(XBRLArcroleRef) nodeInfo;
				else
					arcroleRef =new XBRLArcroleRef((XMLFragment) nodeInfo);
				
				// Validate
				validateDuplicateArcrole(arcroleRef,recognizedArcroles);
				
				// Make sure this actually points to a arcroleType element
				validateArcroleRefTarget(arcroleRef);
			}
		}		
	}

	/**
	 * Resolves the href the same way as validateRoleRefTarget. When the target is an arcroleType,
	 * its arcrole URI must also equal the arcroleRef's arcroleURI attribute, or an
	 * invalid-use-of-arcrole exception is thrown.
	 */
	private void validateArcroleRefTarget(XBRLArcroleRef arcroleRef) throws XBRLValidationException {
		URI href =arcroleRef.getHRef();
		URI path =URITools.removeFragment(href);
		URI base =arcroleRef.getBase();
		
		// Load the target document
		try {
			XMLDocumentURI loadDoc =XBRLDocument.createDocument(getContainer(),XBRLDocument.resolveURI(base, path),null,true,getLinkbase());
			if (loadDoc != null && loadDoc instanceof XBRLDocument) {
				XMLFragment targetFragment =getContainer().resolveXPointer(href, loadDoc);
				if (targetFragment == null)
					throw new XBRLValidationExceptionInvalidUseOfArcrole("Processing arcroleRef, URL " + href + " cannot be resolved to an XML fragment");
				
				// Make sure they point to the same arcrole
			    if (targetFragment instanceof XBRLArcroleType) {
			    	XBRLArcroleType targetArcroleType =(XBRLArcroleType) targetFragment;
			    	
			    	if (!targetArcroleType.getRoleAndArcroleURI().equals(arcroleRef.getAttributeValue(XBRLArcroleRef.arcroleURI)))
			    		throw new XBRLValidationExceptionInvalidUseOfArcrole("Referenced arcroleType " + href.toString() + " defines arcrole "
			    				+ targetArcroleType.getRoleAndArcroleURI() + ". the arcroleRef element points to arcrole " + arcroleRef.getAttributeValue(XBRLArcroleRef.arcroleURI));
			    }
			}
		} catch (DTSDiscoveryException discoveryException) {
			throw new XBRLRuntimeException("DTS Discovery Exception while reading roleRef elements",new XBRLValidationException(510, discoveryException));
		} catch (LicenseVerificationException licenseErr) {
			throw new XBRLRuntimeException("License Verification Exception while reading roleRef elements", new XBRLValidationException(504, licenseErr));
		}

	}

	/**
	 * A relative roleURI such as "r1" fails the absolute check, while unparseable syntax is
	 * ignored here. Set.add returns false for a URI seen earlier in the same pass, so the second
	 * roleRef with a given roleURI raises a duplicate-role error naming this linkbase's relative
	 * URI.
	 */
	void validateDuplicateRole(XBRLRoleRef roleRef, HashSet<String> recognizedRoles) throws XBRLValidationException {
		if (roleRef == null)
			return;
		
		String roleTypeURI =roleRef.getAttributeValue(XBRLRoleRef.roleURI);
		try {
			URI roleURI =new URI(roleTypeURI);
			if (!roleURI.isAbsolute())
				throw new XBRLValidationExceptionURIMustBeAbsolute(roleTypeURI);
			
		} catch (URISyntaxException uriErr) {
			// Invalid URI syntax is not reported here
		}
		
		// Validate duplication of roleType's
		if (!recognizedRoles.add(roleTypeURI))
			throw new XBRLDuplicateRoleException(getContainer().getRelativeURI(getLinkbase().getDocumentURI()),roleTypeURI);
	}
	
	/**
	 * Same rules as validateDuplicateRole, applied to the arcroleURI attribute and the arcrole
	 * set.
	 */
	void validateDuplicateArcrole(XBRLArcroleRef roleRef, HashSet<String> recognizedArcroles) throws XBRLValidationException {
		if (roleRef == null)
			return;
		
		String arcroleURI =roleRef.getAttributeValue(XBRLArcroleRef.arcroleURI);
		try {
			URI arcroleURITest =new URI(arcroleURI);
			if (!arcroleURITest.isAbsolute())
				throw new XBRLValidationExceptionURIMustBeAbsolute(arcroleURITest.toString());
		} catch (URISyntaxException uriErr) {
			// Invalid URI syntax is not reported here
		}
		
		// Validate duplication of arcroleType's
		if (!recognizedArcroles.add(arcroleURI))
			throw new XBRLDuplicateArcroleException(getContainer().getRelativeURI(getLinkbase().getDocumentURI()),arcroleURI);
	}

}
