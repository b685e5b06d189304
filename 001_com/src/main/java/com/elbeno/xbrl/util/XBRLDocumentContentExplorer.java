/*
 * Scans an XML document through SAX callbacks to classify it as a taxonomy schema, linkbase,
 * instance or inline XBRL report, and to gather the file names of the schemas and linkbases it
 * refers to. The root element's namespace and local name fix the type. Later elements add
 * references, some only for certain types, through addSchema and addLinkbase, which share one set
 * of names already seen. Callers read the getters once parsing has ended, and may record a reading
 * failure with setException.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.XBRLDocument.XBRLDocumentType;

import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XBRLDocumentContentExplorer extends DefaultHandler {

	private XBRLDocumentType fileType = XBRLDocumentType.NOT_AN_XBRL_DOCUMENT;
	private ArrayList<String> schemas = null;
	private ArrayList<String> linkbases = null;
	private HashSet<String> referenced = null;
	/**
	 * True only until the first startElement call returns, so the root checks at the top of
	 * startElement apply to the root element alone.
	 */
	private boolean bInspectingFirstNode = true;
	private Exception errorWhileReading = null;

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (bInspectingFirstNode && namespaceURI.equals("http://www.w3.org/2001/XMLSchema") && "schema".equals(localName)) {
			fileType = XBRLDocumentType.TAXONOMY;
		} else if (bInspectingFirstNode && namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "linkbase".equals(localName)) {
			fileType = XBRLDocumentType.LINKBASE;
		} else if (bInspectingFirstNode && namespaceURI.equals("http://www.xbrl.org/2003/instance") && "xbrl".equals(localName)) {
			fileType = XBRLDocumentType.INSTANCE;
		} else if (namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "schemaRef".equals(localName)) {
			// schemaRef counts only in instance and inline reports; in an inline report the type
			// becomes IXBRL only once the header element is seen, so a schemaRef met before it is
			// not collected.
			if (fileType == XBRLDocumentType.INSTANCE)
				addSchema(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
			if (fileType == XBRLDocumentType.IXBRL)
				addSchema(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
		} else if (namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "linkbaseRef".equals(localName)) {
			if (fileType == XBRLDocumentType.INSTANCE)
				addLinkbase(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
			if (fileType == XBRLDocumentType.TAXONOMY)
				addLinkbase(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
			if (fileType == XBRLDocumentType.IXBRL)
				addLinkbase(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
		} else if (namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "loc".equals(localName)) {
			// loc elements may point to further documents, which are
			// collected by their extension.
			String ref = stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href"));
			// A loc without an xlink:href attribute adds nothing.
			if (ref == null)
				return;
			// Drops the fragment, so "dir/lab.xml#item" (already cut to "lab.xml#item" by
			// stripPath) is left as "lab.xml".
			int posOfHash = ref.indexOf('#');
			if (posOfHash >= 0) {
				ref = ref.substring(0, posOfHash);
			}
			// A bare fragment such as "#item" points into this same document and adds nothing.
			if (ref.trim().isEmpty())
				return;
			// The extension starts after the last dot, so "a.v2.xsd" yields "xsd".
			int posOfDot = ref.lastIndexOf('.');
			String extension = null;
			if (posOfDot >= 0) {
				extension = ref.substring(posOfDot + 1).toLowerCase();
			}
			// Names with any other extension, or with no dot at all, are not collected.
			if ("xml".equals(extension)) {
				addLinkbase(ref);
			}
			if ("xsd".equals(extension)) {
				addSchema(ref);
			}
		} else if (namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "roleRef".equals(localName)) {
			// roleRef and arcroleRef add their schema whatever the document type is.
			addSchema(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
		} else if (namespaceURI.equals("http://www.xbrl.org/2003/linkbase") && "arcroleRef".equals(localName)) {
			addSchema(stripPath(atts.getValue("http://www.w3.org/1999/xlink", "href")));
		} else if (namespaceURI.equals("http://www.w3.org/2001/XMLSchema") && "import".equals(localName)) {
			// Schema imports and includes count only when the root element was an XML Schema.
			if (fileType == XBRLDocumentType.TAXONOMY)
				addSchema(stripPath(atts.getValue("", "schemaLocation")));
		} else if (namespaceURI.equals("http://www.w3.org/2001/XMLSchema") && "include".equals(localName)) {
			if (fileType == XBRLDocumentType.TAXONOMY)
				addSchema(stripPath(atts.getValue("", "schemaLocation")));
		} else if ((namespaceURI.equals("http://www.xbrl.org/2008/inlineXBRL") || namespaceURI.equals("http://www.xbrl.org/2013/inlineXBRL")) && "header".equals(localName)) {
			// An inline XBRL header element anywhere in the document switches the type, even after
			// a root type was recognised.
			fileType = XBRLDocumentType.IXBRL;
		}

		bInspectingFirstNode = false;
	}

	/**
	 * Keeps the text after the last slash, so "dir/sub/a.xsd" becomes "a.xsd"; references are
	 * therefore tracked by bare file name, and the same name in two folders counts once.
	 */
	private String stripPath(String filename) {
		if (filename == null)
			return null;
		int pos = filename.lastIndexOf('/');
		if (pos < 0)
			return filename;
		return filename.substring(pos + 1);
	}

	private void addLinkbase(String linkbaseHref) {
		if (!alreadyAdded(linkbaseHref)) {
			if ((linkbases == null))
				linkbases = new ArrayList<>();
			linkbases.add(linkbaseHref);
		}
	}

	/**
	 * Records href in the set shared by schemas and linkbases and reports whether it was there
	 * before. Null counts as already added, so missing hrefs are never listed. Because the set is
	 * shared, a name lands in at most one of the two lists, the first one that met it.
	 */
	private boolean alreadyAdded(String href) {
		if (href == null)
			return true;
		if (referenced == null)
			referenced = new HashSet<>();
		boolean contains = referenced.contains(href);
		if (!contains)
			referenced.add(href);
		return contains;
	}

	private void addSchema(String schemaHref) {
		if (!alreadyAdded(schemaHref)) {
			if (schemas == null)
				schemas = new ArrayList<>();
			schemas.add(schemaHref);
		}
	}

	/**
	 * Returns null, not an empty list, when no linkbase was found, because the list is made on the
	 * first add.
	 */
	public ArrayList<String> getLinkbases() {
		return linkbases;
	}

	public ArrayList<String> getSchemas() {
		return schemas;
	}

	/**
	 * @return the analyzed fileType
	 */
	public XBRLDocumentType getFileType() {
		return fileType;
	}

	/**
	 * Null resets the type to NOT_AN_XBRL_DOCUMENT; any other exception sets
	 * EXCEPTION_WHILE_READING_DOCUMENT, overwriting whatever type parsing had found.
	 */
	public void setException(Exception e) {
		this.errorWhileReading = e;
		fileType = (e == null) ? XBRLDocumentType.NOT_AN_XBRL_DOCUMENT : XBRLDocumentType.EXCEPTION_WHILE_READING_DOCUMENT;
	}

	/**
	 * Get exception from reading and examining the file
	 * 
	 * @return the exception set by {@link #setException(Exception)}, or null
	 */
	public Exception getException() {
		return errorWhileReading;
	}
}
