/*
 * Opens a local zip for a "jar:" URI whose path holds a '!' after its first character and returns
 * the named entry as a stream source, wrapped as a catalog source when possible. Other URIs go to
 * the next URI resolver. The schema form tries only the first location through that path and
 * otherwise hands the whole call to the next schema resolver. The two next-resolver fields are
 * kept in step when one object implements both interfaces.
 */
package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.om.XBRLCatalogStreamSource;
import com.elbeno.xbrl.util.URITools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Resolves "jar:" URIs to entries of a local zip file. Any other URI, an opaque jar URL such as
 * "jar:file:/dir/x.jar!/entry", or a jar path without a '!' after its first character, goes to the
 * next resolver.
 */
public class ZipJarURIResolver implements DTSCascadeSchemaURIResolver {
	private URIResolver nextURIResolver = null;

	private SchemaURIResolver nextSchemaURIResolver = null;

	/**
	 * The last failure from openZipFile; bErrorShown limits the dialog to one showing per
	 * resolver, however many zips fail later.
	 */
	private Exception error = null;
	private boolean bErrorShown = false;

	public ZipJarURIResolver(URIResolver resolver) {
		setNextResolver(resolver);
	}

	public ZipJarURIResolver(SchemaURIResolver schemaResolver) {
		setNextResolver(schemaResolver);
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		URI uri = null;
		if (base != null)
			uri = URI.create(base).resolve(href);
		else
			uri = URI.create(href);
		// The system id of the returned source is built from this uri, so the fragment is kept out
		// of it.
		if (uri.getFragment() != null)
			uri = URITools.removeFragment(uri);

		Logger log = Logger.getLogger("com.elbeno.xbrl");
		if (log.isEnabledFor(Level.TRACE))
			log.trace("JAR resolver trying to resolve url=" + href + " base url=" + (base == null ? "(null)" : base));

		if ("jar".equalsIgnoreCase(uri.getScheme()) && !uri.isOpaque()) {
			String path = uri.getPath();
			// For path "/dir/t.zip!/a/b.xsd", pos is 10, the zip is "/dir/t.zip" and the decoded
			// entry name is "/a/b.xsd".
			int pos = path.indexOf('!');
			if (pos > 0) {
				String zipFileName = path.substring(0, pos);
				String fileName = URITools.decodeUri(path.substring(pos + 1));
				ZipFile zipFile = openZipFile(zipFileName);
				// A zip that cannot be opened returns null without asking the next resolver.
				if (zipFile == null) {
					if (error != null && !bErrorShown) {
						bErrorShown = true;
						StringBuilder sb = new StringBuilder();
						sb.append("Can't open zip file:\n");
						sb.append(URITools.URItoFileString(zipFileName));
						sb.append("\n");
						sb.append(error.getMessage());
						ExceptionDialog.showMessage(new ZipException(sb.toString()));
					}
					return null;
				}
				ZipEntry zipEntry = zipFile.getEntry(fileName);
				if (zipEntry == null) {
					try { zipFile.close(); } catch (IOException ioe) { }
					return null;
				}
				
				try {	
					// On success the zip is not closed here; only the missing-entry and
					// IOException paths close it in this method.
					InputStream in = ZipCascadeURIResolver.openEntryClosingZip(zipFile, zipEntry);
					StreamSource ssource = new StreamSource(in, uri.toString());
					try{	
						XBRLCatalogStreamSource source = new XBRLCatalogStreamSource(ssource);
						// The local file name joins the zip path and the entry name with "###".
						source.setLocalFile(new File(zipFile.getName()+"###"+fileName));
						source.setPackageName(zipFileName);
						source.setVersion("0");
						return source;
					} catch(Exception e){
						log.warn("File "+fileName+" cannot create XBRLCatalogStreamSource", e);
						return ssource;  // fall back to the plain stream source
					}
				} catch(IOException e) {
					log.warn("File "+fileName+" cannot be read due to zip IOException", e);
					try { zipFile.close(); } catch (IOException ioe) { }
					return null;
				}
			}
		}
		URIResolver nr = getNextResolver();
		return nr != null ? nr.resolve(href, base) : null;
	}

	@Override
	public Source[] resolve(String href, String base, String[] locations) throws XPathException {
		String firstUrl = null;
		Source src = null;
		// locations must not be null; with an empty array the method returns null.
		if (locations.length > 0)
			firstUrl = locations[0];
		try {
			if (firstUrl != null) {
				URI uri = null;
				if (base != null)
					uri = URI.create(base).resolve(firstUrl);
				else
					uri = URI.create(firstUrl);
				
				String fragment = uri.getFragment();
				if (fragment != null)
					uri = URITools.removeFragment(uri);
				// The fragment-free URI is passed with a null base, so the jar branch sees an
				// absolute URI.
				src = resolve(uri.toString(), null);
				if (src == null) {
					SchemaURIResolver nextSchemaResolver=getNextSchemaResolver();
					if (nextSchemaResolver!=null)
						return nextSchemaResolver.resolve(href, base, locations);
					else
						return null;
				}
				
				if (fragment != null) {
					// The fragment removed above is appended again, so the system id keeps the
					// location's fragment.
					src.setSystemId(src.getSystemId()+"#"+fragment);
				}
				
				return new Source[]{ src };
			}
		} catch (TransformerException e) {
		}
		return null;
	}

	@Override
	public URIResolver getNextResolver() {
		return nextURIResolver;
	}

	@Override
	public void setNextResolver(URIResolver resolver) {
		this.nextURIResolver = resolver;
		// A resolver that is also a SchemaURIResolver fills both slots, so later calls through
		// either interface reach it.
		if (resolver instanceof SchemaURIResolver)
			nextSchemaURIResolver=(SchemaURIResolver)resolver;
	}
	
	@Override
	public void setNextResolver(SchemaURIResolver resolver) {
		this.nextSchemaURIResolver = resolver;
		if (resolver instanceof URIResolver)
			nextURIResolver=(URIResolver)resolver;
	}

	@Override
	public void startDTSDiscovery() {
	}

	@Override
	public void endDTSDiscovery() {
	}

	public void setConfiguration(Configuration config) {
	}

	@Override
	public SchemaURIResolver getNextSchemaResolver() {
		return nextSchemaURIResolver;
	}

	private ZipFile openZipFile(String fileName) {
		try {
			return new ZipFile(fileName);
		} catch(ZipException e) {
			error = e;
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			error = e;
			return null;
		}
	}
	
}
