/*
 * Value object for one link from a document to another, whose equality covers source, target, type
 * and role or arcrole URI, so sets drop repeats. The enum also maps the TAXONOMY and LINKBASE
 * document types to reference kinds, and toString gives a short form for messages.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;

/**
 * 
 * Esta clase describe una referencia desde un documento a otro. Un documento se refiere a otro mediante un Elemento
 * import/include/schemaRef etc..
 *
 */
public class DTSDocumentReference {
	
	private URI parentDocument;
	private URI targetDocument;
	private ReferenceType type;
	/**
	 * Null until set; it is part of equality, so two references that differ only in this URI are
	 * distinct.
	 */
	private String roleOrArcroleURI = null;
	
	
	public DTSDocumentReference(URI parentDocument, ReferenceType type) {
		this.parentDocument = parentDocument;
		this.type = type;
	}


	public URI getTargetDocument() {
		return targetDocument;
	}


	/**
	 * Target and role feed hashCode, so set them before the reference goes into a hash set, or it
	 * lands in the wrong bucket.
	 */
	public void setTargetDocument(URI targetDocument) {
		this.targetDocument = targetDocument;
	}


	public ReferenceType getType() {
		return type;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((parentDocument == null) ? 0 : parentDocument.hashCode());
		result = prime * result
				+ ((roleOrArcroleURI == null) ? 0 : roleOrArcroleURI.hashCode());
		
		result = prime * result
				+ ((targetDocument == null) ? 0 : targetDocument.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DTSDocumentReference))
			return false;
		DTSDocumentReference other = (DTSDocumentReference) obj;
		if (parentDocument == null) {
			if (other.parentDocument != null)
				return false;
		} else if (!parentDocument.equals(other.parentDocument))
			return false;
		if (roleOrArcroleURI == null) {
			if (other.roleOrArcroleURI != null)
				return false;
		} else if (!roleOrArcroleURI.equals(other.roleOrArcroleURI))
			return false;
		if (targetDocument == null) {
			if (other.targetDocument != null)
				return false;
		} else if (!targetDocument.equals(other.targetDocument))
			return false;
		// Enum constants are singletons, so identity comparison is enough.
		if (type != other.type)
			return false;
		return true;
	}


	public void setRoleOrArcroleURI(String roleOrArcroleURI) {
		this.roleOrArcroleURI = roleOrArcroleURI;
	}


	public String getRoleOrArcroleURI() {
		return roleOrArcroleURI;
	}



	public static enum ReferenceType {
		SCHEMAREF,LINKBASEREF,ROLEREF,ARCROLEREF,IMPORT,INCLUDE,LOC ;
		
		/**
		 * TAXONOMY gives SCHEMAREF, LINKBASE gives LINKBASEREF, and every other type gives null; a
		 * null argument makes the switch throw NullPointerException.
		 */
		public static ReferenceType parseDocumentType(XBRLDocument.XBRLDocumentType xbrlDocumentType) {
			ReferenceType result;
			switch( xbrlDocumentType) {
			case TAXONOMY:
				result = SCHEMAREF; break;
			case LINKBASE: 
				result = LINKBASEREF; break;
				default:
					result = null;
			}
			return result;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		sb.append(" ");
		if( parentDocument!=null ) {
			String parentPath = parentDocument.getPath();

			// Keeps only the last path segment: for "/tax/main.xsd" lastIndexOf('/') is 4, so
			// substring(5) is "main.xsd"; a path with no slash is kept whole.
			sb.append(parentPath.substring(parentPath.lastIndexOf('/')+1));
			sb.append(" -> ");
		}
		
		if( parentDocument!=null && targetDocument!=null ) {
			// With both ends known, the target is written relative to the parent, e.g. "SCHEMAREF
			// main.xsd -> " followed by that relative form.
			sb.append(URITools.relativizeMore(parentDocument, targetDocument));
		}
		else {
			// A target without a parent gives "TYPE -> name -> "; with neither end, only the type
			// and a space remain.
			if( targetDocument!=null ) {
				sb.append("-> ");
				String targetPath = targetDocument.getPath();

				sb.append(targetPath.substring(targetPath.lastIndexOf('/')+1));
				sb.append(" -> ");

			}
		}
		return sb.toString();
	}
}
