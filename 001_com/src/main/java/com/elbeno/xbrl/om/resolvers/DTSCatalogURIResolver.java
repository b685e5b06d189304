package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.XBRLCatalogSAXSource;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogEntry;
import org.apache.xml.resolver.CatalogException;
import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * <p>
 * This class has a role of a URIResolver and an EntityResolver. The URIResolver resolve a URI resource. The
 * EntityResolver is used to resolve catalogs (OASIS xml catalog) names and some specific XML and XSD files types.
 * This object can use next URI resolver (and EntityResolver). 
 * </p>
 */
public class DTSCatalogURIResolver implements DTSCascadeSchemaURIResolver, EntityResolver2 {
    // The next used URI resolver
    private URIResolver nextURIResolver = null;
    private SchemaURIResolver nextSchemaURIResolver = null;
    
    // The URI resolver managing catalogs
	private static CatalogResolver resolver = null;

   	public static final String catalogsFileName = "XBRLCatalog.xml";
	public static final String taxonomyMetadataPropertiesFileName="xbrlCacheInfo.properties";
	public static final String taxonomyWizardFileName="wizard.itmm";
	public static final String userDefaultTaxonomyDirectory = "Other";

	// Constant for catalog resolution
    public static final String ns = "urn:oasis:names:tc:entity:xmlns:xml:catalog";
    public static final QName rootNode = new QName("urn:oasis:names:tc:entity:xmlns:xml:catalog", "catalog");

    // Configures the catalog system properties and creates the shared catalog resolver
    static {
		// These properties must be set before the CatalogManager below is created, because it
		// takes its settings from them. They are process-wide, so every catalog user in the JVM
		// sees them.
		System.setProperty("xml.catalog.staticCatalog", "false");
		System.setProperty("xml.catalog.className", "com.elbeno.xbrl.om.resolvers.RSCatalog");
		System.setProperty("xml.catalog.catalog-class-name", "com.elbeno.xbrl.om.resolvers.RSCatalog");
		System.setProperty("xml.catalog.prefer", "true");
		System.setProperty("xml.catalog.relative-catalogs", "true");
		System.setProperty("xml.catalog.files", RSStaticAndUser.getCatalogPath(catalogsFileName));
		CatalogManager mgr = new CatalogManager();
		// A single static resolver is shared by all instances, so mappings added through
		// addURIMapping apply to every instance.
		resolver = new CatalogResolver(mgr);
		 
    }

    /**
     * This constructor must not be called, private
     */
    private DTSCatalogURIResolver() {
    }

    /**
     * The constructor of the object. The next URI resolver must be provided.
     * It is used when the resource cannot be found in domain obtained through
     * catalogs.
     * @param nextURIResolver the next URI resolver to use in a chain
     */
    public DTSCatalogURIResolver(URIResolver nextURIResolver) {
        this();
        setNextResolver(nextURIResolver);
    }

    /**
     * Constructor taking a schema resolver as the next resolver in the chain
     * @param nextURIResolver the next URI resolver in the chain
     */
    public DTSCatalogURIResolver(SchemaURIResolver nextURIResolver) {
        this();
        setNextResolver(nextURIResolver);
    }

    /**
     * @see org.apache.xml.resolver.tools.CatalogResolver#resolve(String, String)
     */
	public Source resolve(String href, String base) throws TransformerException {
		Logger logger = Logger.getLogger("com.elbeno.xbrl");
		URI uri;
		if(base != null) {
			// The fragment is removed here and appended again to the returned system id.
			uri =URI.create(base).resolve(href);
		} else {
			uri = URI.create(href);
		}
		String frag = uri.getFragment();
		if(frag != null) {
			uri = URITools.removeFragment(uri);
		}
		if(logger.isEnabledFor(Level.TRACE)) {
			logger.trace("Catalog resolver trying to resolve entity " + href);
		}
		// This lookup uses href exactly as given, before any resolution against base.
		String resolvedEntity = resolver.getResolvedEntity(null, href);
		if(logger.isEnabledFor(Level.TRACE)) {
			logger.trace("resolved entity is" + ((resolvedEntity==null)?"(null)" : resolvedEntity));
		}
		if(resolvedEntity != null) {
			String sHref = resolvedEntity;
			// Strips a "file:/" prefix before a drive letter, otherwise a "file:" prefix. For example,
			// "file:/C:/t/a.xsd" and "file:C:/t/a.xsd" both become "C:/t/a.xsd".
			if(sHref.matches("file:/[A-Za-z]:.*")) {
				sHref=sHref.substring(6);
			}
			if(sHref.startsWith("file:")) {
				sHref=sHref.substring(5);
			}
				
			// Now resolution may be treated locally
			XBRLCatalogSAXSource cs = new XBRLCatalogSAXSource();
			try {
				File file = new File(sHref);
				if(!file.exists()) {
					file = decodedFile(sHref);
				}
				cs.setLocalFile(file);
				FileInputStream input = new FileInputStream(file);
				cs.setInputSource(new InputSource(input));
				// The system id is the requested URI resolved against base with its fragment restored,
				// not the local path. The local file is carried separately.
				cs.setSystemId(uri.toString() + ((frag==null)?"" : ("#" + frag)));
				return cs;
			} catch (FileNotFoundException e) {
				String fileNotFoundMsg = "File with location: " + href +
						" has been resolved via catalogs to: " +
						resolvedEntity + " But the target files does not exists.";
				throw new TransformerException(fileNotFoundMsg, e);
			}
		}
			
		try {
		    String absoluteUri = getResolvedResult(base, href);
			
			String newHref;
			if(logger.isEnabledFor(Level.TRACE)) {
				logger.trace("Still unresolved, trying to resolve URI " + href + " on base " + base);
			}
			Source newSource = resolver.resolve(href, base);
			
			// A system id different from absoluteUri is treated as a catalog hit. An equal one
			// means no mapping applied.
			if(!newSource.getSystemId().equals(absoluteUri) && (newSource instanceof SAXSource)) {
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("resolved to " + newSource.getSystemId());
				}
				return getXBRLCatalogSAXSource((SAXSource) newSource, uri.toString() + ((frag==null)? "" : ("#"+frag)));
			} else if(newSource.getSystemId().equals(absoluteUri)) {
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("Still unresolved, trying to resolve absolute URI " + absoluteUri);
				}
				newHref = absoluteUri;
				// Retry with the absolute URI and no base so that entries keyed on absolute URIs
				// can match.
				newSource = resolver.resolve(absoluteUri, null);
				if(!newSource.getSystemId().equals(newHref) && (newSource instanceof SAXSource)) {
					if(logger.isEnabledFor(Level.TRACE)) {
						logger.trace("resolved to " + newSource.getSystemId());
					}
					return getXBRLCatalogSAXSource((SAXSource) newSource, uri.toString() + ((frag==null)? "" : ("#"+frag)));
				}
			}
		} catch (MalformedURLException e) {
		} catch (FileNotFoundException e) {
		}
		// Reached when the catalog found nothing, or when a malformed URL or unreadable target was
		// swallowed above. A null next resolver ends the chain with null.
		URIResolver locNextResolver = getNextResolver();
		if (locNextResolver != null) {
			if(logger.isEnabledFor(Level.TRACE)) {
				logger.trace(this.getClass().getCanonicalName() + " is calling next resolver in chain " + locNextResolver.getClass().getCanonicalName());
			}

			return locNextResolver.resolve(href, base);
		}
		return null;
	}

	private Source getXBRLCatalogSAXSource(SAXSource source,
			String completeSystemId) throws FileNotFoundException {
		Logger logger = Logger.getLogger("com.elbeno.xbrl");
		XBRLCatalogSAXSource xsaxsource = new XBRLCatalogSAXSource(source);
		InputSource is = xsaxsource.getInputSource();
		// The stream is opened only when the catalog result carries neither a byte stream nor a
		// character stream.
		if(is.getByteStream() == null && is.getCharacterStream() == null) {
			String systemId = source.getSystemId();
			if(logger.isEnabledFor(Level.TRACE)) {
				logger.trace("XBRLCatalogSAXSource created, checking if data can be obtained from " + systemId);
			}
			try { 
				File file = null;
				URI uri = null;
				// Tries the raw path, then the decodeUri form, then the decodeUriInUTF8 form, and
				// keeps the first that exists. If none exists, the last candidate is used and
				// opening it fails below.
				if(systemId.toLowerCase().startsWith("file:")) {
					file = new File(systemId.substring(5));
					if(!file.exists()) {
						file = new File(URITools.decodeUri(systemId.substring(5)));
					}
					if(!file.exists()) {
						file = new File(URITools.decodeUriInUTF8(systemId.substring(5)));
					}
					uri = file.toURI();
				} else {	
					uri = new URI(systemId);
				}

		    	InputStream inputStream = URITools.getURLAfterRedirects(uri.toURL()).openConnection().getInputStream();
				is.setByteStream(inputStream);
				try {
					// new File(URI) throws IllegalArgumentException for non-file URIs, so remote
					// sources get no local file.
					xsaxsource.setLocalFile(new File(uri));
				} catch (IllegalArgumentException e) {
				}						
			} catch (URISyntaxException e) {
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("URISyntaxException for " + systemId + " " + e.getMessage());
				}
				// Every failure becomes FileNotFoundException, which resolve catches so that it
				// can fall through to the next resolver.
				throw new FileNotFoundException();
			} catch (MalformedURLException e) {
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("MalformedURLException for " + systemId + " " + e.getMessage());
				}
				throw new FileNotFoundException();
			} catch (IOException e) {
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("IOException for " + systemId + " " + e.getMessage());
				}
				throw new FileNotFoundException();
			}
		} else {
			if(logger.isEnabledFor(Level.TRACE)) {
				logger.trace("XBRLCatalogSAXSource created, there is either a ByteStream or a CharacterStream associated");
			}
		}
		xsaxsource.setSystemId(completeSystemId);
		return xsaxsource;
	}

	private static File decodedFile(String path) {
		try {
			return new File(URITools.decodeUri(path));
		} catch (Exception e) {
			return new File(path);
		}
	}

	/**
	 * Computes the absolute URI of href against base, without fragment.
	 */
	private String getResolvedResult(String base, String href)
			throws MalformedURLException {
		URL url = null;
		URL basev = null;

		String absoluteUri = null;
		if (base == null) {
		    url = new URL(href);
		    absoluteUri = url.toString();
		} else {
		    basev = new URL(base);
		    // An empty href resolves to the base itself.
		    url = (href.length() == 0 ? basev : new URL(basev, href));
		    absoluteUri = url.toString();
		}

		int hashMark = absoluteUri.indexOf('#');
		if (hashMark >= 0) {
		    absoluteUri = absoluteUri.substring(0, hashMark);
		}
		return absoluteUri;
	}

	public URIResolver getNextResolver() {
		return nextURIResolver;
	}
	
	public SchemaURIResolver getNextSchemaResolver() {
	    return nextSchemaURIResolver;
	}

	public Source[] resolve(String uri, String baseUri, String[] locations) throws XPathException {
	    String initialSystemId = null;
	    // Only the first location hint is used. An empty array returns null without consulting the
	    // next resolver.
	    if (locations.length > 0) {
	        initialSystemId = locations[0];
	    }
		try {
			if (initialSystemId == null) {
				return null;
			}
			URI uri0=null;
			if(baseUri != null) {
				uri0 = URI.create(baseUri).resolve(initialSystemId);
			} else {
				uri0 = URI.create(initialSystemId);
			}
			String frag0 = uri0.getFragment();
			if(frag0 != null) {
				uri0 = URITools.removeFragment(uri0);
			}
			// The URI is already absolute and has no fragment, so no base is passed. The fragment
			// is reattached below.
			Source source = resolve(uri0.toString(), null);
			if(source==null) {
			    SchemaURIResolver nextRSR = this.getNextSchemaResolver();
			    if(nextRSR != null) {
			        // The next schema resolver receives the original, unmodified arguments.
			        return nextRSR.resolve(uri, baseUri, locations);
			    }
			    return null;
			}
			if(frag0 != null) {
				source.setSystemId(source.getSystemId()+"#"+frag0);
			}
			Source[] result = new Source[1];
			result[0] = source;
			return result;
		} catch (TransformerException e) {
		}
		// A TransformerException also ends here with null, without consulting the next schema
		// resolver.
		return null;
	}

	public void setConfiguration(Configuration configuration) {
	}

	/**
	 * Adds an URI mapping to the catalog. Useful for local schemas (e.g.,
	 * Schemas) are known with their publication URI, but we can provide the
	 * address of the local copy.
	 * 
	 * @param original A Uri to be redirected to an other one.
	 * @param replacement The new uri to replace the original uri.
	 */
	public void addURIMapping(URI original, URI replacement) {
	    Vector<String> entryArgs = new Vector<String>();
	    entryArgs.add(original.toString());
	    entryArgs.add(replacement.toString());

	    CatalogEntry entry;
		try {
			entry = new CatalogEntry(Catalog.URI, entryArgs);

		    // This changes the shared static catalog, so it affects all later lookups. A
		    // CatalogException is only printed.
		    resolver.getCatalog().addEntry(entry);
		} catch (CatalogException e) {
			// We can't do anything about it
			e.printStackTrace();
		}
	}

    /**
     * @see org.xml.sax.ext.EntityResolver2#getExternalSubset(java.lang.String, java.lang.String)
     */
	public InputSource getExternalSubset(String name, String baseURI)
			throws SAXException, IOException {
		// Returning null means no external subset is supplied.
		return null;
	}

    /**
     * @see org.xml.sax.ext.EntityResolver2#resolveEntity(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
	public InputSource resolveEntity(String name, String publicId,
			String baseURI, String systemId) throws SAXException, IOException {
		URI uri = null;
		if(baseURI != null) {
			// The base is normalised through fixFileSchemeURIToString before systemId is resolved
			// against it.
			uri =URI.create(URITools.fixFileSchemeURIToString(URI.create(baseURI))).resolve(systemId);
		} else {
			uri = URI.create(systemId);
		}
		// The catalog lookup uses publicId and systemId as given. The absolute uri is only used in
		// the fallback. A null return lets the parser open the entity itself.
		InputSource ret = resolver.resolveEntity(publicId, systemId);
		if(ret == null) {
			try {
				Source src = resolver.resolve(uri.toString(),null);
				if(src instanceof SAXSource) {
					ret = ((SAXSource)src).getInputSource();
				}
			} catch (TransformerException e) {
				// Unresolvable, null is returned
			}
		}
		return ret;
	}

    /**
     * @see org.xml.sax.ext.EntityResolver2#resolveEntity(java.lang.String, java.lang.String)
     */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		return resolver.resolveEntity(publicId, systemId);
	}

	/**
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#setNextResolver(javax.xml.transform.URIResolver)
	 */
	public void setNextResolver(URIResolver resolver) {
		// If the object also implements SchemaURIResolver, both links are set. Otherwise the
		// schema link keeps its previous value.
		this.nextURIResolver = resolver;
		if(resolver instanceof SchemaURIResolver) {
		    this.nextSchemaURIResolver = (SchemaURIResolver) resolver;
		}
	}

	/**
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeSchemaURIResolver#setNextResolver(net.sf.saxon.lib.SchemaURIResolver)
	 */
	public void setNextResolver(SchemaURIResolver resolver) {
		// This mirrors the overload above, and the URI link is set only when the resolver also
		// implements URIResolver.
		this.nextSchemaURIResolver = resolver;
		if(resolver instanceof URIResolver) {
			this.nextURIResolver = (URIResolver) resolver;
		}
	}

	/**
	 * @see com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver#startDTSDiscovery()
	 */
	public void startDTSDiscovery() {
		
	}

	public void endDTSDiscovery() {
	}

	public URI resolveReverse(URI uri) {
		Catalog catalog = resolver.getCatalog();
		// Reverse mapping works only with RSCatalog, the class configured in the static block.
		// Otherwise the uri is returned unchanged.
		if(catalog instanceof RSCatalog) {
			uri = ((RSCatalog) catalog).reverseResolveURI(uri);
		}
    	return uri;
	}
}
