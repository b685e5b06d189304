/*
 * Serves documents that XBRL.getDocumentSource returns for an absolute URI, and hands anything it
 * cannot find to the next resolver in a chain. It acts as a plain URI resolver, a schema resolver
 * and a SAX entity resolver, and all three use the same lookup. A schema resolver given as next
 * also becomes the next URI resolver when it implements that interface.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.util.URITools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocalResourceURIResolver implements DTSCascadeSchemaURIResolver, EntityResolver {

    private URIResolver nextURIResolver;
    private SchemaURIResolver nextSchemaURIResolver = null;
    
    public LocalResourceURIResolver(URIResolver next) {
	setNextResolver(next);
    }
    
    public LocalResourceURIResolver(SchemaURIResolver next) {
	setNextResolver(next);
    }

    public Source resolve(String href, String base) throws TransformerException {
	URI absoluteURI = null;
	if (base != null) {
	    // URI.create throws IllegalArgumentException on malformed input, and this method does not
	    // catch it.
	    absoluteURI = URI.create(base).resolve(href);
	} else {
	    absoluteURI = URI.create(href);
	}
	Source s = null;
	s = XBRL.getDocumentSource(absoluteURI);
	if (s != null) {
	    return s;
	} else {
	    // Delegates to the next URI resolver; with none set, the document is left unresolved.
	    URIResolver nr = getNextResolver();
	    return nr != null ? nr.resolve(href, base) : null;
	}
    }

	public Source[] resolve(String targetNamespace, String baseURI,
			String[] locations) throws XPathException {
		// Only the first location is used; with none, null is returned without asking the next
		// schema resolver.
		String mainLocation = null;
		if (locations.length > 0) {
			mainLocation = locations[0];
		}
		try {
			if (mainLocation == null)
				return null;
			URI absoluteURI = null;
			if (baseURI != null) {
				absoluteURI = URI.create(baseURI).resolve(mainLocation);
			} else {
				absoluteURI = URI.create(mainLocation);
			}
			// The fragment is stripped for the lookup and added back to the system id; e.g.
			// a.xsd#part is looked up as a.xsd and returned with a system id ending in #part.
			String fragment = absoluteURI.getFragment();
			if (fragment != null)
				absoluteURI = URITools.removeFragment(absoluteURI);
			// This call also runs the next URI resolver, so the schema resolver is asked only when
			// both return null.
			Source s = resolve(absoluteURI.toString(), null);
			if (s == null) {
				SchemaURIResolver nr = getNextSchemaResolver();
				if (nr != null)
					return nr.resolve(targetNamespace, baseURI, locations);
				else
					return null;
			}
			if (fragment!=null)
			    s.setSystemId(s.getSystemId()+"#"+fragment);
			Source[] resultSources = new Source[1];
			resultSources[0] = s;
			return resultSources;
		} catch (TransformerException e) {
			return null; // signal file not resolved 
		}
	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		try {
			// An empty base is passed instead of null, so the system id is still resolved as a
			// URI.
			Source s = resolve(systemId, "");
			if (s==null)
				return null;
			InputSource is = new InputSource();
			is.setSystemId(systemId);
			is.setPublicId(publicId);
			// Streams are copied from SAX or stream sources; for any other Source type only the
			// ids are set, so the parser opens the system id itself.
			if (s instanceof SAXSource) {
				SAXSource saxs = (SAXSource) s;
				is.setByteStream(saxs.getInputSource().getByteStream());
				is.setCharacterStream(saxs.getInputSource().getCharacterStream());
				is.setEncoding(saxs.getInputSource().getEncoding());
			}
			if (s instanceof StreamSource) {
				StreamSource saxs = (StreamSource) s;
				is.setByteStream(new BufferedInputStream(saxs.getInputStream()));
				is.setCharacterStream(saxs.getReader());
			}
        	return is;
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
	}

	public void setConfiguration(Configuration config) {
	}

	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}

	@Override
	public void setNextResolver(URIResolver next) {
		nextURIResolver = next;
	}

	/**
	 * The same object serves both chains when it is also a URIResolver; otherwise the URI chain
	 * keeps its previous next resolver.
	 */
	@Override
	public void setNextResolver(SchemaURIResolver next) {
		nextSchemaURIResolver = next;
		if (next instanceof URIResolver)
			nextURIResolver = (URIResolver) next;
	}

	@Override
	public SchemaURIResolver getNextSchemaResolver() {
		return nextSchemaURIResolver;
	}

	@Override
	public void startDTSDiscovery() {
		// nothing to be done
	}

	@Override
	public void endDTSDiscovery() {
		// nothing to be done
	}
}
