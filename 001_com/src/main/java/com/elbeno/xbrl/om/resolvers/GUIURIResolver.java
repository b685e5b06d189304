package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.interfaces.URIResolverGUI;
import com.elbeno.xbrl.om.XBRLCatalogResourceSource;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.BuiltInAtomicType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This resolver comes after the Catalogue resolver, and asks the user for
 * additional resolution
 *
 */
public class GUIURIResolver 
	implements DTSCascadeURIResolver {

	/**
	 * The next resolver to be invoked before trying the GUI
	 */
	private URIResolver nextResolver = null;
	/**
	 * The GUI to be used for manual resolution
	 */
	private URIResolverGUI theGUI;
	/**
	 * The catalog resolver object
	 */
	private DTSCatalogURIResolver dtsCatalogURIResolver;

	/**
	 * @param theGUI The GUI object to invoke as needed
	 */
	public GUIURIResolver(URIResolverGUI theGUI, URIResolver nextResolver,
			DTSCatalogURIResolver dtsCatalogURIResolver) {
		super();
		this.nextResolver = nextResolver;
		this.theGUI = theGUI;
		this.dtsCatalogURIResolver = dtsCatalogURIResolver;
	}

	/* (non-Javadoc)
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		// Loops over the next resolver and the user's answers. A usable source is returned, RETRY
		// asks the next resolver again, and a URI chosen by the user restarts resolution on that
		// URI.
		Logger xbrlLogger = Logger.getLogger("com.elbeno.xbrl");
		URIResolver q = getNextResolver();
		if (xbrlLogger.isEnabledFor(Level.TRACE)) {
			xbrlLogger.trace("GUI Resolver detected the next resolver in the chain is "
					+ q.getClass().getCanonicalName());
		}
		while (true) {
			// Each pass, including after RETRY, asks the next resolver again with the same href
			// and base.
			Source src = q.resolve(href, base);
			Integer responseCode = null;
			// Distinct behavior here, the two things I care about are whether the source has an InputSource,
			// which is mostly okay, or I need to do a connection to the source, if different than the basic
			// FileStream, to see if it was really downloadable
			if (xbrlLogger.isEnabledFor(Level.TRACE)) {
				xbrlLogger.trace(q.getClass().getCanonicalName() + " returns " +
						(src == null? "(null)":"Valid Source"));
			}
			if (src != null) {
				// Now I replace the system ID here since it's good to avoid the "file://[3rd slash]"
				try {
					src.setSystemId(URITools.fixFileSchemeURIToString(new URI(src.getSystemId())));
				} catch (URISyntaxException e1) {
					// What follows will throw things later
				}
				// A source that already carries a stream, reader or XMLReader is returned without
				// opening a connection.
				if (src instanceof SAXSource) {
					SAXSource ssrc = (SAXSource)src;
					if (ssrc.getInputSource().getByteStream() != null) {
						// Useful
						return src;
					}
					if (ssrc.getInputSource().getCharacterStream() != null) {
						return src;
					}
					if (ssrc.getXMLReader() != null) {
						return src;
					}
				}
				if (src instanceof StreamSource
						&& (	((StreamSource)src).getInputStream() != null
							 || ((StreamSource)src).getReader() != null	)) {
					// Just to avoid repetition on plain, simple streams
					return src;
				}
				// If the return from the catalog was the result, I don't do any other checking
				if (src instanceof XBRLCatalogResourceSource) {
					return src;
				}

				boolean bValidSource = false;
				if (xbrlLogger.isEnabledFor(Level.TRACE)) {
					xbrlLogger.trace("GUI resolver needs to make sure the resource is available, a connection will be opened to " + 
							src.getSystemId());
				}
				try {
					// Now I also have to double check that the source actually can be found: the error is
					// 404 if not
					URI ui = new URI(src.getSystemId());
					// A source with only a system ID is checked by connecting. It counts as valid
					// only if the connection opens and any HTTP status is below 400. The read
					// timeout is 10,000 ms, or 10 seconds.
					URLConnection conn = null;
					try {
						// Resolving redirections here as well
						conn = URITools.getURLAfterRedirects(ui.toURL()).openConnection();
						// Check for network availability
						conn.setReadTimeout(10000);
						bValidSource = true;
					} catch (MalformedURLException me) {
						// Ignore for the moment
					} catch (IOException e) {
						// Cannot resolve the connection, do nothing
					}
					// Ensure that the connection can be established
					try {
						if (conn != null) {
							conn.setDoInput(true);
							conn.connect();
						}
						if (conn instanceof HttpURLConnection) {
							// responseCode stays null for connections that are not HTTP, so those
							// never raise the errors below.
							responseCode = ((HttpURLConnection)conn).getResponseCode();
							if (responseCode >= 400) {
								// Wrong
								bValidSource = false;
							}
						}
					} catch (IOException e) {
						bValidSource = false;
					} finally {
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection)conn).disconnect();
						} else if (conn != null) {
							try {
								conn.getInputStream().close();
							} catch (IOException e) {
								// Nothing more to release
							}
						}
					}
				} catch (URISyntaxException ux) {
					// I will understand the problem while trying the GUI
				}
				// Successfully resolved answer from the next resolver
				if (bValidSource) {
					return src;
				}
			}
			// Otherwise, I have to try the GUI
			if (xbrlLogger.isEnabledFor(Level.TRACE)) {
				xbrlLogger.trace("asking the user for manual resolution");
			}
			URI uri = null;
			if (base != null) {
				uri = URI.create(base).resolve(href);					
			} else {
				uri = URI.create(href);
			}
			URI newUri = theGUI.resolve(uri);
			// A null URI or CANCEL falls to the error branch. RETRY ignores the returned URI.
			if (newUri != null && theGUI.getStatus() != URIResolverGUI.ResultValues.CANCEL) {
				if (theGUI.getStatus() == URIResolverGUI.ResultValues.RETRY) {
					// The user wants to re-try
					continue;
				} else if (theGUI.getStatus() == URIResolverGUI.ResultValues.OK_STORE) {
					// Save this data in the user catalog file
					String catalogPath = RSStaticAndUser.getUserPropertiesFileName("XBRLCatalog.xml");
					Processor processor = XMLTools.newProcessor(false);
					Configuration config = processor.getUnderlyingConfiguration();
					DocumentImpl doc;
					DocumentBuilder dBuilder = XMLTools.newDocumentBuilder(processor, XBRLDocument.getTreeModel(), null);
					XdmNode xdmDoc = null;
					try {
						xdmDoc = dBuilder.build(new File(catalogPath));
						doc = (DocumentImpl) xdmDoc.getUnderlyingNode();
						// Reset the line numbers
						XMLTools.removeLineNumbering(doc);
					} catch (SaxonApiException e1) {
						// The file can't be read, so create a new document
						doc = new DocumentImpl();
						doc.setConfiguration(config);
						xdmDoc = new XdmNode(doc);
					}
					NamePool np = config.getNamePool();
					if (doc != null) {
						String uriNS = "urn:oasis:names:tc:entity:xmlns:xml:catalog";
						String prefix = "";
						ElementImpl catalogEl = doc.getDocumentElement();
						if (catalogEl == null) {
							// Names are allocated without a prefix in the name pool of this
							// processor's configuration.
							int catalogNC = np.allocate(prefix, uriNS, "catalog");
							catalogEl = new ElementImpl();
							catalogEl.setNameCode(catalogNC);
							doc.insertChildren(new NodeInfo[] {catalogEl}, false, true);
							doc.setDocumentElement(catalogEl);	
						}
						int uriNC = np.allocate(prefix, uriNS, "uri");
						// Creating the URI element
						ElementImpl uriEl = new ElementImpl();
						uriEl.setNameCode(uriNC);
						catalogEl.insertChildren(new NodeInfo[] {uriEl}, false, true);
						uriEl.addAttribute(new CodedName(np.allocate("", "", "name"), np), BuiltInAtomicType.STRING, uri.toASCIIString(), 0);
						uriEl.addAttribute(new CodedName(np.allocate("", "", "uri"), np), BuiltInAtomicType.STRING, newUri.toASCIIString(), 0);
						// Saving the file
						try {
							XMLTools.saveDocumentFile(new File(catalogPath), xdmDoc);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Have the system ID of the DTS resolver
				if (dtsCatalogURIResolver != null) {
					// The mapping is also given to the catalog resolver found in the chain, if
					// there is one. Resolution then restarts on the new URI with no base.
					dtsCatalogURIResolver.addURIMapping(uri, newUri);
				}
				// Use the next URI to have the answer
				return this.resolve(newUri.toString(), null);
			} else if (responseCode != null) {
				// There was an issue in the connection, I have to make the user aware of it
				if (responseCode >= 400 && responseCode < 500) {
					// A 4xx status is reported with code 17 and a 5xx status with code 18. Both
					// are wrapped in RuntimeException because resolve declares only
					// TransformerException.
					throw new RuntimeException(new DTSDiscoveryException(17, uri.toString(), responseCode));
				}
				if (responseCode >= 500) {
					throw new RuntimeException(new DTSDiscoveryException(18, uri.toString(), responseCode));
				}
			}
			// Without a status, for example after a null source or a failed connection, null is
			// returned.
			return null;
		} 
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#getNextResolver()
	 */
	@Override
	public URIResolver getNextResolver() {
		return this.nextResolver;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#setNextResolver(javax.xml.transform.URIResolver)
	 */
	@Override
	public void setNextResolver(URIResolver next) {
		this.nextResolver = next;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#startDTSDiscovery()
	 */
	@Override
	public void startDTSDiscovery() {
		// Nothing to do actually
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#endDTSDiscovery()
	 */
	@Override
	public void endDTSDiscovery() {
		// Nothing to do actually
	}

}
