/*
 * Collects what discovery learns about one document: its XBRL type, URI, schemaLocation pairs,
 * errors, root node and the set of references it makes to other documents. Infos form a tree
 * through createEmbedded. Each reference added to a child is also pushed into every ancestor's
 * set, and exceptions raised here are stored at the root, so the root holds the whole picture.
 * Repeated roleRef or arcroleRef references in an instance or linkbase are reported as they are
 * added.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLDuplicateArcroleException;
import com.elbeno.xbrl.om.errors.XBRLDuplicateRoleException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.om.NodeInfo;

public class DTSDiscoveryInfo implements Cloneable {

	private XBRLDocument.XBRLDocumentType xbrlDocumentType;
	private URI thisDocumentAbsoluteURI;
	/**
	 * Null until the first error, and filled only at the topmost info, because children forward
	 * through addException.
	 */
	private LinkedList<XBRLValidationException> errors = null;
	private LinkedList<DTSDiscoveryInfo> embedded = null;
	private LinkedList<NamespaceAndURI> schemaLocation = null;
	private DTSDiscoveryInfo parent = null;
	private NodeInfo rootNode = null;
	
	public boolean hasErrors() {
		return (errors==null)?false:errors.size()>0;
	}
	
	/**
	 * The report holds only the errors stored on this info, so call it on the root to include
	 * those from embedded infos.
	 */
	public XBRLValidationReport getValidationReport(DTSContainer DTSContainer) {
		XBRLValidationReport report = new XBRLValidationReport(DTSContainer);
		if( hasErrors()) {
			for( XBRLValidationException exception : errors) {
				report.addException(exception);
			}
		}
		
		return report;
	}
	
	// ------------------------------------ ESTRUCTURA DEL DTS
	private LinkedHashSet<DTSDocumentReference> dtsChildrenDocuments = 
		new LinkedHashSet<DTSDocumentReference>() {
		
			private static final long serialVersionUID = -4361659304498696568L;

			@Override
			public boolean add(DTSDocumentReference dtsdr) {
				// super.add returns false when an equal reference is already present, so the block
				// below runs only for repeats.
				boolean alreadyThere = super.add(dtsdr);
				// Only instance and linkbase documents treat a repeated roleRef or arcroleRef as
				// an error, and the URI reported is this info's document.
				if( !alreadyThere && 
						( DTSDiscoveryInfo.this.xbrlDocumentType==XBRLDocument.XBRLDocumentType.INSTANCE ||
						  DTSDiscoveryInfo.this.xbrlDocumentType==XBRLDocument.XBRLDocumentType.LINKBASE ) ) {
		
					if( dtsdr.getType()==DTSDocumentReference.ReferenceType.ROLEREF ) {
						DTSDiscoveryInfo.this.addException(new XBRLDuplicateRoleException(DTSDiscoveryInfo.this.thisDocumentAbsoluteURI, dtsdr.getRoleOrArcroleURI()));
					}
					if( dtsdr.getType()==DTSDocumentReference.ReferenceType.ARCROLEREF ) {
						DTSDiscoveryInfo.this.addException(new XBRLDuplicateArcroleException(DTSDiscoveryInfo.this.thisDocumentAbsoluteURI, dtsdr.getRoleOrArcroleURI()));
					}
				}
				// Every reference, new or repeated, goes to the parent, whose own add repeats the
				// check and carries it on to the root; an instance or linkbase ancestor that
				// already held it reports it again.
				if( parent!=null ) {
					parent.dtsChildrenDocuments.add(dtsdr);
				}
				return alreadyThere;
			}
	};
	
	
	public DTSDiscoveryInfo(URI thisResourceURI) {
		this.xbrlDocumentType = XBRLDocument.XBRLDocumentType.NOT_AN_XBRL_DOCUMENT;
		this.thisDocumentAbsoluteURI = thisResourceURI;

	}

	@Override
	public DTSDiscoveryInfo clone() {
		return clone(null);
	}
	
	/**
	 * Builds a copy with fresh lists that share the same elements and root node, and makes
	 * papaCito the copy's parent.
	 */
	private DTSDiscoveryInfo clone(DTSDiscoveryInfo papaCito) {
		DTSDiscoveryInfo clon = new DTSDiscoveryInfo(this.thisDocumentAbsoluteURI);
		clon.xbrlDocumentType = this.xbrlDocumentType;
		if( this.errors!=null ) {
			clon.errors = new LinkedList<XBRLValidationException>(this.errors);
		}
		if( this.schemaLocation!=null ) {
			clon.schemaLocation = new LinkedList<NamespaceAndURI>(this.schemaLocation);
		}
		if( this.embedded!=null ) {
			clon.embedded = new LinkedList<DTSDiscoveryInfo>();
			for( DTSDiscoveryInfo source : this.embedded ) {
				// The copy receives these references from its own list below, so the embedded
				// copy is attached after its references are in place.
				DTSDiscoveryInfo embeddedClon = source.clone(null);
				embeddedClon.parent = clon;
				clon.embedded.add(embeddedClon);
			}
		}
		// The parent is assigned before the references are copied, so with a non-null papaCito
		// each copied reference also reaches it.
		clon.parent = papaCito;
		for( DTSDocumentReference sourceDtsChildren : this.dtsChildrenDocuments ) {
			
			clon.dtsChildrenDocuments.add(sourceDtsChildren);
			
		}
		clon.rootNode = this.rootNode;
		return clon;
	}
	
	
	/**
	 * Returns the root node of the tree of the XBRLDocument.  
	 */
	public NodeInfo getRootNode() {
		return rootNode;
	}
	public LinkedHashSet<DTSDocumentReference> getDtsChildrenDocuments() {
		return dtsChildrenDocuments;
	}

	/**
	 * Walks up the parent links and stores the exception only at the topmost info, creating its
	 * list on first use.
	 */
	private void addException(XBRLValidationException exception) {
		if( parent!=null ) { 
			parent.addException(exception);
		}
		else {
			if( errors==null ) {
				this.errors = new LinkedList<XBRLValidationException>(); 
			}
			errors.add(exception);
		}
	}
	
	public URI getThisDocumentAbsoluteURI() {
		return thisDocumentAbsoluteURI;
	}

	public XBRLDocument.XBRLDocumentType getXbrlDocumentType() {
		return xbrlDocumentType;
	}
	
	public void setXbrlDocumentType(XBRLDocument.XBRLDocumentType xbrlDocumentType) {
		this.xbrlDocumentType = xbrlDocumentType;
	}

	public List<DTSDiscoveryInfo> getEmbedded() {
		// With no embedded infos this returns a throwaway empty list, so adding to it attaches
		// nothing; createEmbedded is the way to add one.
		return (embedded==null)?new LinkedList<DTSDiscoveryInfo>():embedded;
	}

	public List<NamespaceAndURI> getSchemaLocation() {
		if( schemaLocation==null )
			return new LinkedList<NamespaceAndURI>();
		return schemaLocation;
	}

	/**
	 * Lazy iterator over the target URIs of one reference type, in insertion order; it prefetches
	 * the next match, so hasNext is just a null check.
	 */
	public Iterator<URI> getDtsChildrenDocumentFilter(final DTSDocumentReference.ReferenceType referenceTypeFilter) {
		return new Iterator<URI>() {

			// Declared before next because field initializers run in order and lookforward needs
			// this iterator.
			private Iterator<DTSDocumentReference> internalIterator = dtsChildrenDocuments.iterator(); 
			private URI next = lookforward();
			
			private URI lookforward() {
				// Skips references of other types, storing the first match in next or null once
				// the set is exhausted.
				while( true ) {
					if( internalIterator.hasNext() ) {
						DTSDocumentReference dtsdr = internalIterator.next();
						// IF IT IS NEEDED:
						if( dtsdr.getType()==referenceTypeFilter ) {
							next = dtsdr.getTargetDocument(); 	
							break;
						}
					}
					else {
						next = null;
						break;
					}
				}
				return next;
			}
			
			@Override
			public void remove() {
				internalIterator.remove();
			}

			@Override
			public URI next() {
				// Hands out the prefetched URI and prefetches the following one; once exhausted it
				// returns null instead of throwing.
				URI n = next;
				lookforward();
				return n;
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}};
			
	}

	/**
	 * The child shares this document's URI and starts as NOT_AN_XBRL_DOCUMENT, and its references
	 * and errors flow into this info.
	 */
	public DTSDiscoveryInfo createEmbedded() {
		if( embedded==null ) {
			embedded = new LinkedList<DTSDiscoveryInfo>();
		}
		DTSDiscoveryInfo embbededDiscoveryInfo = new DTSDiscoveryInfo(getThisDocumentAbsoluteURI());
		embbededDiscoveryInfo.parent = this;
		embedded.add(embbededDiscoveryInfo);
		return embbededDiscoveryInfo;
	}
	
	public void setRootNode(NodeInfo rootNode) {
		this.rootNode = rootNode;
	}
	
	/**
	 * Leaves dtsChildrenDocuments and rootNode in place; with the type null afterwards, later adds
	 * raise no duplicate errors.
	 */
	public void clear() {
		if( schemaLocation!=null ) {
			schemaLocation.clear();
			schemaLocation = null;
		}
		if( embedded!=null ) {
			embedded.clear();
			embedded = null;
		}
		if( errors!=null ) {
			errors.clear();
			errors = null;
		}
		
		parent = null;
		thisDocumentAbsoluteURI = null;
		xbrlDocumentType = null;
	}
	
	
	/**
	 * Each pair resolved from the attribute value against baseURI is appended in order, creating
	 * the list on first use.
	 */
	public void addSchemaLocation(String schemaLocationValue, URI baseURI ) {
		if( schemaLocation==null )
			schemaLocation = new LinkedList<NamespaceAndURI>();
		
		SchemaLocationAndBaseURI namesAndDoc = new SchemaLocationAndBaseURI(schemaLocationValue, baseURI);
		for( Iterator<NamespaceAndURI> iterator = namesAndDoc.resovedSchemaLocationIterator(); iterator.hasNext();) {
			schemaLocation.add(iterator.next());
		}
	}
}
