/*
 * Serves as the abstract root element of an XBRL document and keeps a two-way link to its
 * XBRLDocument. It also holds an ordered set of extended links that is loaded lazily and guarded
 * by a lock object. Adding or removing a link registers or unregisters that link's resource IDs in
 * the root document once the container is past schema validation. generateNode sends output to the
 * subclass's generateRootNode for taxonomy and linkbase roots, or for other roots only when they
 * are dirty. checkRoleType checks that each loaded link matches the role of the linkbaseRef that
 * pointed at this document.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.util.XMLTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.NodeImpl;

public abstract class XBRLDocumentRootNode extends XMLFragment {
	private static final long serialVersionUID = 8899716321713420032L;

	// every such element 'points' to a typed or mapped XBRLDocument instance
	private XBRLDocument rootDocument = null;

	/**
	 * A null value means the links are not loaded yet, or the last one was removed; the
	 * no-argument getExtendedLinks then calls readExtendedLinks to fill it. The field is
	 * transient, so it is not serialized and starts out null after deserialization.
	 */
	protected transient LinkedHashSet<XBRLExtendedLink> extendedLinks = null; // lazy load!
	/**
	 * Every read or write of extendedLinks synchronizes on this object, including the iterator's
	 * snapshot of the set. Being transient, it is not restored by deserialization.
	 */
	protected transient Object LCK_ExtendedLinks = new Object();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The lock must be rebuilt here, because defaultReadObject leaves the transient field null
		// and the next synchronized block would throw NullPointerException.
		LCK_ExtendedLinks = new Object();
	}
	private boolean bDirty = false;

	// ---
	protected XBRLDocumentRootNode(XBRLDocumentRootNode source) {
		super(source);
		noImaginary();
		// The own lock is taken first and then the source's. The clone is a shallow LinkedHashSet
		// copy, so both roots share the same link objects but can add or remove links
		// independently.
		synchronized (LCK_ExtendedLinks) {
			synchronized (source.LCK_ExtendedLinks) {
				extendedLinks = source.extendedLinks == null ? null : (LinkedHashSet<XBRLExtendedLink>) source.extendedLinks.clone();
			}
		}
	}

	protected XBRLDocumentRootNode(DTSContainer container) {
		super(container);
		noImaginary();
	}

	public XBRLDocumentRootNode(DTSContainer container, QName qname) {
		super(container, qname);
		noImaginary();
	}

	protected XBRLDocumentRootNode(DTSContainer container, XBRLDocumentRootNode source) {
		super(container, source);
		noImaginary();
	}

	private void noImaginary() {
		// a document directly owning this root node is marked as not imaginary
		final NodeImpl prX = getRawParent();
		if (prX instanceof DocumentImpl)
			((DocumentImpl) prX).setImaginary(false);
	}

	// ---
	public XBRLDocument getRootDocument() {
		return rootDocument;
	}

	public void setRootDocument(XBRLDocument rootDoc) {
		// The identity check makes a repeat call with the current document do nothing. Any other
		// argument must be non-null, because setRootNode is called on it to make the link go both
		// ways.
		if (rootDocument != rootDoc) {
			rootDocument = rootDoc;
			// make certain root has been set if it was not already
			rootDoc.setRootNode(this);
		}
	}

	// ---
	void setDirtyFinal(boolean bDirty) {
		this.bDirty = bDirty;
	}

	protected boolean isDirty() {
		return bDirty;
	}

	// --- don't override me, I know how to route inheritance of behavior
	@Override
	public final XBRLDocumentRootNode generateNode() throws XBRLSerializationException {
		// While the flag is set, a nested call, for example from inside a subclass's
		// generateRootNode, goes to XMLFragment.generateNode and does not loop back into
		// generateRootNode.
		if (generateNodeCallSuperOnRecursiveCall) {
			return (XBRLDocumentRootNode) super.generateNode();
		}
		generateNodeCallSuperOnRecursiveCall = true;
		try {
			// Taxonomy and linkbase roots are regenerated on every call, and other roots only when
			// dirty. A clean root of another kind is returned as it is. The dirty flag is cleared
			// only after generateRootNode returns without throwing.
			if (isDirty() || ((this instanceof XBRLTaxonomyRootNode) || (this instanceof XBRLLinkbaseRootNode))) {
				final XBRLDocumentRootNode generated = generateRootNode();
				setDirtyFinal(false); // generating, so clean
				return generated;
			} else {
				return this;
			}
		} finally {
			// The flag is reset in finally, so an exception from generateRootNode does not leave
			// later calls routed to super.
			generateNodeCallSuperOnRecursiveCall = false;
		}
	}

	@Override
	public URI getContainerDocumentURI() {
		// The URI is resolved in three steps: this root's own document first, then the document of
		// the root element of the XBRL parent's tree, then the system id of the physical root. If
		// none of these is available, the result is null.
		XBRLDocument ro = getRootDocument();
		if (ro != null)
			return ro.getDocumentURI();
		XMLFragment org = getParentXBRL();
		if (org != null) {
			NodeInfo par = org.getRoot();
			if (par instanceof DocumentImpl)
				par = ((DocumentImpl) par).getDocumentElement();
			if (par instanceof XBRLDocumentRootNode) {
				ro = ((XBRLDocumentRootNode) par).getRootDocument();
				if (ro != null)
					return ro.getDocumentURI();
			}
		}
		DocumentImpl anode = getPhysicalRoot();
		if (anode != null)
			return URI.create(anode.getSystemId());
		return null;
	}

	/**
	 * This flag is true only while generateNode is running on this instance.
	 */
	private boolean generateNodeCallSuperOnRecursiveCall = false;

	protected abstract XBRLDocumentRootNode generateRootNode() throws XBRLSerializationException;

	// === Extended Links ====
	public void setExtendedLinks(LinkedHashSet<XBRLExtendedLink> extendedLinks) {
		synchronized (LCK_ExtendedLinks) {
			this.extendedLinks = extendedLinks;
		}
	}

	protected abstract void readExtendedLinks();

	/**
	 * Unlike add and remove, this swaps the link without touching resource IDs or parents. It
	 * needs extendedLinks to be non-null already.
	 */
	public void changeExtendedLink(XBRLExtendedLink oldLink, XBRLExtendedLink newLink) {
		synchronized (LCK_ExtendedLinks) {
			extendedLinks.remove(oldLink);
			extendedLinks.add(newLink);
		}
	}

	/**
	 * Requires a root document. It is used only to build the error details in checkRoleType.
	 */
	private URI getDocumentURI() {
		return getRootDocument().getDocumentURI();
	}

	public boolean addExtendedLink(XBRLExtendedLink extendedLink) {
		synchronized (LCK_ExtendedLinks) {
			if (this.extendedLinks == null)
				this.extendedLinks = new LinkedHashSet<XBRLExtendedLink>();
			// Duplicates are decided by the set's equals/hashCode. A second add of an equal link
			// returns false and leaves the order unchanged.
			final boolean isAdded = !this.extendedLinks.contains(extendedLink);
			if (isAdded) {
				this.extendedLinks.add(extendedLink);

				// Incremental memory load for the resource ID's in an XBRLDocument (on add)
				final NodeImpl parent = extendedLink.getParent();
				// IDs are registered only for links that have no parent or whose ancestor chain
				// never reaches this root, and only once the container status ordinal is above
				// SCHEMAVALIDATION.
				if (parent == null || !isSameNodeOrEmbeddedLinkbase(parent, this)) {
					if (getContainer().getStatus().ordinal() > DTSContainer.Status.SCHEMAVALIDATION.ordinal()) {
						// Register the link's resource ID's in the document map,
						// but only once we are past schema validation.
						addAllResourceIds(extendedLink);
					}
				}
			}
			return isAdded;
		}
	}

	private boolean isSameNodeOrEmbeddedLinkbase(final NodeImpl node, final XBRLDocumentRootNode currentLinkbase) {
		// Walks from node up through getParent to the top of the tree. It returns true as soon as
		// an ancestor is the same node as currentLinkbase.
		for (NodeImpl root = node; root != null; root = root.getParent()) {
			if (currentLinkbase.isSameNodeInfo(root))
				return true;
		}
		return false;
	}

	private void addAllResourceIds(final XBRLExtendedLink extendedLink) {
		XBRLDocument doc = this.getRootDocument();
		Iterator<XBRLResource> resources = extendedLink.getResources();
		while (resources.hasNext()) {
			XBRLResource res = resources.next();
			doc.addIdOfElement(res);
		}
	}

	public void removeExtendedLink(XBRLExtendedLink extendedLink) {
		synchronized (LCK_ExtendedLinks) {
			if (this.extendedLinks == null)
				return;
			// When the set becomes empty it is set back to null, so the next no-argument
			// getExtendedLinks runs readExtendedLinks again. The link is detached from its parent
			// before its IDs are removed. There is no ancestor check here, unlike on add.
			if (this.extendedLinks.remove(extendedLink)) {
				if (this.extendedLinks.isEmpty()) {
					this.extendedLinks = null;
				}
				// Incremental memory load for the resource ID's in an XBRLDocument (on remove)
				extendedLink.setRawParentXBRL(null);

				if (getContainer().getStatus().ordinal() > DTSContainer.Status.SCHEMAVALIDATION.ordinal()) {
					removeAllResourceIds(extendedLink);
				}
			}
		}
	}

	private void removeAllResourceIds(final XBRLExtendedLink extendedLink) {
		XBRLDocument doc = this.getRootDocument();
		Iterator<XBRLResource> resources = extendedLink.getResources();
		while (resources.hasNext()) {
			XBRLResource res = resources.next();
			doc.removeIdOfElement(res);
		}
	}

	public void removeExtendedLinks() {
		synchronized (LCK_ExtendedLinks) {
			if (extendedLinks != null) {
				// The loop iterates over a copy because removeExtendedLink changes the set. Taking
				// the lock again inside that call works because Java monitors are reentrant.
				for (XBRLExtendedLink el : new LinkedList<XBRLExtendedLink>(extendedLinks)) {
					removeExtendedLink(el);
				}
			}
		}
	}

	public Iterator<XBRLExtendedLink> getExtendedLinks() {
		synchronized (LCK_ExtendedLinks) {
			if (extendedLinks == null) {
				readExtendedLinks();
				if (extendedLinks == null) {
					// ensure a good result from our lazy load
					extendedLinks = new LinkedHashSet<XBRLExtendedLink>();
				}
			}
		}
		// The iterator is built outside the lock and walks the live set, not a copy.
		return new ClsIterExtendedLinks(null);
	}

	public Iterator<XBRLExtendedLink> getExtendedLinks(XBRLRoleType roleType) {
		// Unlike the no-argument form, this never calls readExtendedLinks, so before the first
		// load it yields no links.
		return new ClsIterExtendedLinks(roleType);
	}

	/**
	 * Works as a look-ahead iterator over the live set, with an optional role filter. With filter
	 * R and links [A (other role), B (R)], hasNext skips A, caches B and returns true. next then
	 * returns B and sets mustAdvance, and the following hasNext returns false. Calling next past
	 * the end returns null instead of throwing.
	 */
	private class ClsIterExtendedLinks implements Iterator<XBRLExtendedLink> {
		private Iterator<XBRLExtendedLink> iter1;
		private XBRLExtendedLink next = null;
		private XBRLRoleType roleFilter;
		private boolean bHasNext = false;
		private boolean mustAdvance;

		public ClsIterExtendedLinks(XBRLRoleType roleFilter) {
			this.roleFilter = roleFilter;
			synchronized (LCK_ExtendedLinks) {
				iter1 = extendedLinks == null ? null : extendedLinks.iterator();
			}
			mustAdvance = true;
		}

		private boolean advanceNext() {
			if (iter1 != null) {
				while (iter1.hasNext()) {
					next = iter1.next();
					if (roleFilter == null)
						return true;
					XBRLRoleType rtNext = next.getRoleType();
					if (roleFilter.equals(rtNext))
						return true;
				}
			}
			next = null;
			return false;
		}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			if (mustAdvance) {
				bHasNext = advanceNext();
				mustAdvance = false;
			}
			return bHasNext;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		@Override
		public XBRLExtendedLink next() {
			if (mustAdvance)
				bHasNext = advanceNext();
			mustAdvance = true;
			return next;
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			// Removes straight from the set, without the parent detach and ID removal that
			// removeExtendedLink performs.
			iter1.remove();
		}
	}

	// ---
	@Override
	public void clear() throws Throwable {
		synchronized (LCK_ExtendedLinks) {
			if (extendedLinks != null) {
				for (XBRLExtendedLink el : new LinkedList<XBRLExtendedLink>(extendedLinks)) {
					// Each link is cleared from a copy, and throwables are ignored, so one failing
					// link does not stop the others or the final super.clear. Resource IDs are not
					// unregistered on this path.
					try {
						el.clear();
					} catch (Throwable t) {
						XMLTools.noopThrowableIgnored(t);
					}
				}
				extendedLinks.clear();
			}
			extendedLinks = null;
		}
		super.clear();
	}

	// ---
	public void checkRoleType(XBRLRoleType roleType, URI refDoc) throws DTSDiscoveryException {
		// Calling getExtendedLinks here triggers the lazy load. For each of the five linkbaseRef
		// roles, every link must be the matching linkbase type. For example, a labelLinkbaseRef
		// role with a CalculationLinkbase link throws, naming that link's node. The role/link role
		// throws naming this root, whether links exist or not. A null roleType never throws.
		Iterator<XBRLExtendedLink> i = getExtendedLinks();
		if (i.hasNext()) {
			while (i.hasNext()) {
				XBRLExtendedLink el = i.next();
				if (roleType != null) {
					if ("http://www.xbrl.org/2003/role/labelLinkbaseRef".equals(roleType.getRoleAndArcroleURI()) && !(el instanceof LabelLinkbase)) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), el.getNodeName());
					}
					if ("http://www.xbrl.org/2003/role/calculationLinkbaseRef".equals(roleType.getRoleAndArcroleURI()) && !(el instanceof CalculationLinkbase)) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), el.getNodeName());
					}
					if ("http://www.xbrl.org/2003/role/definitionLinkbaseRef".equals(roleType.getRoleAndArcroleURI()) && !(el instanceof DefinitionLinkbase)) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), el.getNodeName());
					}
					if ("http://www.xbrl.org/2003/role/referenceLinkbaseRef".equals(roleType.getRoleAndArcroleURI()) && !(el instanceof ReferenceLinkbase)) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), el.getNodeName());
					}
					if ("http://www.xbrl.org/2003/role/presentationLinkbaseRef".equals(roleType.getRoleAndArcroleURI()) && !(el instanceof PresentationLinkbase)) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), el.getNodeName());
					}
					if ("http://www.xbrl.org/2003/role/link".equals(roleType.getRoleAndArcroleURI())) {
						throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
								getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), getNodeName());
					}
				}
			}
		} else {
			if (roleType != null && "http://www.xbrl.org/2003/role/link".equals(roleType.getRoleAndArcroleURI())) {
				throw new DTSDiscoveryException(5, getContainer().getRelativeURI(refDoc),
						getContainer().getRelativeURI(getDocumentURI()), roleType.getRoleAndArcroleURI(), getNodeName());
			}
		}
	}
}
