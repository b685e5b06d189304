/*
 * Resolves XML Schema locations for Saxon when loading inline XBRL, and returns at most one Source
 * for a namespace. For each location it tries these in order: a built-in schema whose fixed URI
 * matches, the DTS container, the configuration's URI resolver, and finally a direct URL fetch.
 * When a stream cannot be opened, it falls back to the built-in schema for the namespace. When the
 * location loop yields nothing, it checks the container's namespace cache, then the processor's
 * namespace mapping, the built-in schemas and the container's taxonomies. The chosen source is
 * cached in the container by namespace.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSourceCatalogInterface;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class IXBRLSchemaURIResolver implements SchemaURIResolver {
    private static final long serialVersionUID = -602839477781470593L;

    /**
     * Container used for resolution, settings and caching; while it is null those steps are
     * skipped, and the constructor fills it from the processor.
     */
    private DTSContainer dts = null;
    /**
     * The Saxon configuration's URI resolver, set by setConfiguration; while it is null, that
     * per-location step is skipped.
     */
    private URIResolver ur = null;
    private static Logger log = Logger.getLogger("com.elbeno.xbrl");

    private IIXBRLProcessor ixbrlProcessor;

    /**
     * The processor must be non-null, because its container is read here and resolve uses it to
     * map namespaces to URIs.
     */
    public IXBRLSchemaURIResolver(IIXBRLProcessor ixbrlProcessor) {
	this.ixbrlProcessor = ixbrlProcessor;
	setDTSContainer(ixbrlProcessor.getContainer());
    }

    public void setDTSContainer(DTSContainer dts) {
	this.dts = dts;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
	if (log.isEnabledFor(Level.TRACE))
	    log.trace("XBRLSchemaURIResolver called for targetNamespace=" + targetNamespace + " baseURI=" + baseURI + " locations: " + reportLocationsArray(locations));
	if (dts!=null)
	    dts.shouldStop();
	try {
	    // A null location list is treated as empty, so only the namespace-based fallbacks after
	    // the loop can apply.
	    if (locations == null) locations = new String[] {};
	    List<Source> result = new ArrayList<Source>(locations.length+1);
	    if (result.isEmpty())
		for (int i=0; i<locations.length; i++) {
		    // The location is resolved with XBRLDocument.resolveURI here, but the direct fetch
		    // below uses plain URI.resolve.
		    URI u = (baseURI != null) ? XBRLDocument.resolveURI(new URI(baseURI), new URI(locations[i])) : new URI(locations[i]);
		    Source s = null;
		    Source xbrlR = XBRL.getSchemaSource(targetNamespace);
		    if (xbrlR!=null) {
			// A built-in schema is used only when its fixed URI equals the resolved location;
			// otherwise it is closed so its stream is not left open.
			if (XBRL.getStaticURIforNamespace(targetNamespace).equals(u))
			    result.add(xbrlR);
			else {
			    XMLTools.closeSource(xbrlR);
			    xbrlR = null;
			}
		    }
		    if ((xbrlR == null) && (result.isEmpty()) && (dts!=null)) {
			try {
			    // Failures are swallowed so the configuration resolver can still be tried.
			    xbrlR = dts.resolve(u);
			} catch (TransformerException e) {
			    xbrlR = null;
			    /* never mind, try other means */
			}
		    }
		    if ((xbrlR == null) && (result.isEmpty()) && (ur!=null)) {
			try {
			    // This resolver receives the raw location and base, not the resolved URI.
			    xbrlR = ur.resolve(locations[i], baseURI);
			} catch (TransformerException e) {
			    xbrlR = null;
			    /* never mind, try other means */
			}
		    }
		    s = xbrlR;
		    if (s!=null) {
			// Sources that did not come from a catalog have their system id stored in the dynamic
			// cache, but only when a cache path is set and the enable property parses as true.
			if (!(s instanceof XBRLSourceCatalogInterface) && (dts!=null)) {
			    String cachePath = dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-path");
			    if ((cachePath!=null) && (Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable"))))
				DynamicCacheCatalogResolver.storeSystemId(s.getSystemId(), new File(cachePath));
			}
			if (s instanceof SAXSource) {
			    InputSource is = ((SAXSource) s).getInputSource();
			    // A SAX source with neither a byte nor a character stream only names a system id,
			    // so the stream is opened here.
			    if ((is.getByteStream() == null) && (is.getCharacterStream() == null)) {
				URI is_uri;
				String sys = is.getSystemId();
				try {
				    is_uri = new URI(sys);
				} catch (URISyntaxException e1) {
					// An unparsable system id is accepted only with a file:/ prefix; e.g.
					// file:/C:/My Docs/a.xsd drops six characters to C:/My Docs/a.xsd and is
					// rebuilt through File.toURI, which escapes the space.
					if (!sys.startsWith("file:/"))
					    throw new XPathException("Cannot load file: " + sys);
					is_uri = new File(sys.substring(6)).toURI();
				}
				try {
				    if ((dts!=null) && (dts.log.isEnabledFor(Level.DEBUG)))
					dts.log.log(Level.DEBUG, "Openning connection to " + is_uri.toString());
				    URL url = is_uri.toURL();
				    // Redirects are followed first, and the connect timeout is 20000 ms, i.e. 20
				    // seconds.
				    URL finalUrl = URITools.getURLAfterRedirects(url);
				    URLConnection connnection = finalUrl.openConnection();
				    connnection.setConnectTimeout(20000);
				    // A connect timeout and any other IO failure both fall back to the built-in
				    // schema for the namespace, and throw XPathException only when there is none.
				    try {
					is.setByteStream(connnection.getInputStream());
				    } catch (SocketTimeoutException e) {
					XMLTools.closeSource(s);
					s = XBRL.getSchemaSource(targetNamespace);
					if (s == null) {
					    throw new XPathException(e.getClass().getCanonicalName() + " " + e.getMessage() + " loading file: " + is_uri.toString(), e);
					}
				    }
				} catch (IOException e) {
				    if ((dts!=null) && (dts.log.isEnabledFor(Level.WARN)))
					dts.log.log(Level.WARN, "File at " + is_uri.toString() + " cannot be oppened at this location! If this is an official XBRL schema this tool can use a workaround for you but THERE IS AN INPORTANT ERROR IN YOUR DTS THAT REQUIRES TO BE FIXED.");
				    XMLTools.closeSource(s);
				    s = XBRL.getSchemaSource(targetNamespace);
				    if (s == null) {
					throw new XPathException(e.getClass().getCanonicalName() + " " + e.getMessage() + " loading file: " + is_uri.toString(), e);
				    }
				}
			    }
			}
			// The source is added only if nothing was added earlier in this pass, e.g. a matching
			// built-in schema.
			if ((result.isEmpty()) && (s!=null))
			    result.add(s);
		    }
		    // Direct fetch as the last resort for this location: it either yields a source or
		    // throws, so the loop never goes past its first location.
		    if (result.isEmpty()) {
			URI u2 = null;
			Source s2 = null;
			if (baseURI!=null) {
			    u2 = (new URI(baseURI)).resolve(locations[i]);
			} else {
			    u2 = new URI(locations[i]);
			}
			try {
				URL url = u2.toURL();
				URLConnection urlConn = url.openConnection();
				urlConn.setConnectTimeout(20000);
				s2 = new StreamSource(urlConn.getInputStream());
				s2.setSystemId(u2.toString());
			} catch (IOException e) {
			    if ((dts!=null) && (dts.log.isEnabledFor(Level.WARN)))
				dts.log.log(Level.WARN, "File at " + u2.toString() + " cannot be oppened at this location! If this is an official XBRL schema this tool can use a workaround for you but THERE IS AN INPORTANT ERROR IN YOUR DTS THAT REQUIRES TO BE FIXED.");
			    s2 = XBRL.getSchemaSource(targetNamespace);
			    if (s2 == null)
				throw new XPathException("IOException is:", e);
			}
			if (s2!=null)
			    result.add(s2);
		    }
		    if (!result.isEmpty()) // first match wins
			break;
		}
	    // Reached only when there are no locations: the first source the container cached for this
	    // namespace is reused.
	    if ((result.isEmpty()) && (dts!=null)) {
		Iterator<Source> it = dts.getResolvedSourcesByNamespace(targetNamespace);
		if ((it!=null) && (it.hasNext()))
		    result.add(it.next());
	    }
	    if (result.isEmpty()) {
                // The processor maps the namespace to a URI, and the document registered for that
                // URI is loaded.
                URI resolveToURI = ixbrlProcessor.resolveToURI(targetNamespace);
		Source schemaIHR = XBRL.getDocumentSource(resolveToURI);
		if (schemaIHR!=null) {
		    result.add(schemaIHR);
		}
	    }
	    if (result.isEmpty()) {
		// The built-in schema for the namespace, taken here without the URI check used in the
		// loop.
		Source schemaXBRL = XBRL.getSchemaSource(targetNamespace);
		if (schemaXBRL!=null)
       		    result.add(schemaXBRL);
	    }
			
	    if ((dts!=null) && (result.isEmpty())) {
		Iterator<XBRLTaxonomy> it = dts.getTaxonomyByNamespace(targetNamespace);
		while (it.hasNext()) {
		    XBRLTaxonomy t = it.next();
		    XdmNode n = t.getOldDocument();
		    if (n!=null) {
			for (int i=0; i<locations.length; i++) {
			    URI u2 = null;
			    if (baseURI!=null)
				u2 = (new URI(baseURI)).resolve(locations[i]);
			    else
				u2 = new URI(locations[i]);
			    if (u2.equals(t.getDocumentURI()))
				result.add(n.asSource());
			}
		    }
		}
	    }

	    // Only the first source is cached and returned, so a later call for this namespace can
	    // reuse it at the cache lookup above.
	    if ((!result.isEmpty()) && (dts!=null))
		dts.addSourceToCacheByNamespace(targetNamespace, result.get(0));
	    if (!result.isEmpty())
		return new Source[] { result.get(0) };
	    return new Source[] {};
	} catch (URISyntaxException e) {
	    throw new XPathException("URISyntaxException is:", e);
	} 
    }

    /**
     * Formats locations for the trace log; e.g. {a.xsd, b.xsd} gives loc[0]=a.xsd, loc[1]=b.xsd,
     * and null gives null.
     */
    private static String reportLocationsArray(String[] locations) {
	if (locations == null)
		return "null";
	StringBuilder sb = new StringBuilder();
	int i = 0;
	for (String location : locations) {
		if (i>0)
			sb . append(", ");
		sb.append("loc[")
		. append(i)
		. append("]=")
		. append(location);
		i++;
	}
	String string = sb.toString();
	return string;
}

	/**
	 * Captures the configuration's URI resolver for the third per-location step; it must be called
	 * before resolve for that step to apply.
	 */
	public void setConfiguration(Configuration config) {
		this.ur = config.getURIResolver();
	}

}
