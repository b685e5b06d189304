package com.elbeno.xbrl.om.resolvers;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLSourceCatalogInterface;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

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

/**
 * Saxon schema resolver that returns at most one source per call. For each location it tries, in
 * order, the DTS, the embedded catalog, the configured URI resolver and a direct connection.
 * asURIResolver() gives the same steps as a plain URIResolver.
 */
public class XBRLSchemaURIResolver implements SchemaURIResolver {
	private static final long serialVersionUID = -602839477781470593L;

	private DTSContainer dts=null;

	private URIResolver uriResolver=null;
	
	private static Logger log=Logger.getLogger("com.elbeno.xbrl");
	
	public XBRLSchemaURIResolver(DTSContainer dts){
		setDTSContainer(dts);
	}

	public void setDTSContainer(DTSContainer dts){
		this.dts=dts;
	}
	
	/**
	 * Locations are tried in order and the loop stops at the first hit. The result is a
	 * one-element array or an empty one. A null locations array is treated as empty.
	 */
	public Source[] resolve(String targetNamespace, String baseURI,
			String[] locationsArray) throws XPathException {
		if (log.isEnabledFor(Level.TRACE))
			log.trace("XBRLSchemaURIResolver called for targetNamespace="+targetNamespace+" baseURI="+baseURI+" locations: "+reportLocationsArray(locationsArray));

		if (dts!=null)
			dts.shouldStop();
		
		try{

			if (locationsArray==null)
				locationsArray=new String[0];

			ArrayList<Source> resultSources=new ArrayList<Source>(locationsArray.length+1);

			Source s=null;
			if(resultSources.isEmpty()){
				for(int i=0; i<locationsArray.length; i++){
					// Each location is made absolute against baseURI first, so the DTS and the
					// catalog check are queried by the resolved system id.
					URI sysID=baseURI==null ? new URI(locationsArray[i]) : XBRLDocument.resolveURI(new URI(baseURI), new URI(locationsArray[i]));

					// find source within DTS
					s=null;
					if (dts!=null)
						try {
							s=dts.resolve(sysID);
						} catch (TransformerException e) {
							s=null;
						}

					// if not in DTS, then lets find one in Catalog
					if(s==null && resultSources.isEmpty()){
						// The embedded copy is accepted only when the static URI for the namespace
						// equals this resolved location. Otherwise it is closed so its stream is
						// not left open.
						s=XBRL.getSchemaSource(targetNamespace);
						if(s!=null){
							// check if this schema is indeed the right one
							if(XBRL.getStaticURIforNamespace(targetNamespace).equals(sysID))
								resultSources.add(s);
							else{
								XMLTools.closeSource(s);
								s=null;
							}
						}
					}

					// if not in DTS or embeded catalog then lets use the configured resolver
					if (s==null && resultSources.isEmpty() && uriResolver!=null){
						try {
							s=uriResolver.resolve(locationsArray[i], baseURI);
						} catch (TransformerException e) {
							s=null;
						}
					}

					if (s!=null){
						// source not from the catalog, so store it to the local cache when enabled in the DTS properties
						if(!(s instanceof XBRLSourceCatalogInterface) && dts!=null){
							// Storing needs both a path and the enable property equal to "true". A
							// missing enable property parses as false.
							String storePath=dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-path");
							boolean storeEnabled=Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable"));
							if(storePath!=null && storeEnabled)
								DynamicCacheCatalogResolver.storeSystemId(s.getSystemId(), new File(storePath));
						}

						// check if SAXSource but without inputStream
						if (s instanceof SAXSource){
							InputSource is=((SAXSource) s).getInputSource();
							if(is.getByteStream()==null && is.getCharacterStream()==null){
								InputStream str=null;
								String fileLoc=is.getSystemId();

								URI uri;
								try {
									uri=new URI(fileLoc);
								} catch (URISyntaxException use) {
									// A "file:" string that is not a valid URI is retried as a
									// plain path with the six-character "file:/" prefix stripped,
									// e.g. "file:/C:/a b.xsd" becomes "C:/a b.xsd".
									if(fileLoc.startsWith("file:/"))
										uri=new File(fileLoc.substring(6)).toURI();
									else
										throw new XPathException("Cannot load file: "+fileLoc);
								}

								// read using stream
								try{
									if (dts!=null && dts.log.isEnabledFor(Level.DEBUG))
										dts.log.log(Level.DEBUG, "Openning connection to "+uri.toString());

									URLConnection con = URITools.getURLAfterRedirects(uri.toURL()).openConnection();
									// Connect timeout is 20000 ms (20 s). No read timeout is set.
									con.setConnectTimeout(20000);
									try{
										str=con.getInputStream();
										is.setByteStream(str);
									}catch(SocketTimeoutException ste){
										// we cannot connect to specified URI
										XMLTools.closeSource(s);
										s=XBRL.getSchemaSource(targetNamespace);
										if(s==null){
											XPathException e=new XPathException(ste.getClass().getCanonicalName()+" "+ste.getMessage()+" loading file: "+uri.toString(), ste);
											throw e;
										}
									}	
								}catch(IOException ioe){
									// we cannot connect to specified URI
									if (dts!=null && dts.log.isEnabledFor(Level.WARN)) dts.log.log(Level.WARN,"File at "+uri.toString()+" cannot be oppened at this location! If this is an official XBRL schema this tool can use a workaround for you but THERE IS AN INPORTANT ERROR IN YOUR DTS THAT REQUIRES TO BE FIXED.");
									XMLTools.closeSource(s);
									// When the location cannot be opened, the embedded schema for
									// the namespace replaces the source. The error propagates only
									// when no embedded schema exists.
									s=XBRL.getSchemaSource(targetNamespace);
									if(s==null){
										XPathException e=new XPathException(ioe.getClass().getCanonicalName()+" "+ioe.getMessage()+" loading file: "+uri.toString(), ioe);
										throw e;
									}
								}
							}
						}
						// Only the first source found is kept. Later locations cannot replace it.
						if(resultSources.size()==0 && s!=null)resultSources.add(s);
					}

					// Last attempt for this location is to open the resolved URL directly. With a
					// null baseURI the location must be absolute.
					if(resultSources.size()==0){
						URI href=null;
						if(baseURI!=null)
							href=new URI(baseURI).resolve(locationsArray[i]);
						else
							href=new URI(locationsArray[i]);

						s=null;
						InputStream str=null;
						try{
							URLConnection con = href.toURL().openConnection();
							con.setConnectTimeout(20000);
							str=con.getInputStream();
							s=new StreamSource(str);
							s.setSystemId(href.toString());
						}catch(IOException ioe){
							if (dts!=null && dts.log.isEnabledFor(Level.WARN)) dts.log.log(Level.WARN,"File at "+href.toString()+" cannot be oppened at this location! If this is an official XBRL schema this tool can use a workaround for you but THERE IS AN INPORTANT ERROR IN YOUR DTS THAT REQUIRES TO BE FIXED.");
							s=XBRL.getSchemaSource(targetNamespace);  // fall back to the embedded schema for this namespace
							if(s==null){
								XPathException e=new XPathException("IOException is:", ioe);
								throw e;
							}
						}
						if(s!=null)
							resultSources.add(s);
					}
					if (resultSources.size()>0) break; // go out of the loop when we found a source
				}

				// When every location fails, a source already resolved for this namespace in the
				// DTS is reused, then the embedded schema.
				if(resultSources.size()==0 && dts!=null){
					Iterator<Source> it=dts.getResolvedSourcesByNamespace(targetNamespace);
					if(it!=null && it.hasNext()) resultSources.add(it.next());  // selects the first source already resolved for this namespace
				}

				// fall back to the embedded schema for this namespace
				if(resultSources.size()==0){
					s=XBRL.getSchemaSource(targetNamespace);
					if(s!=null)
						resultSources.add(s);
				}				
			}

			// The final fallback is an already loaded taxonomy document whose URI matches one of
			// the resolved locations.
			if(dts!=null && resultSources.size()==0){
				Iterator<XBRLTaxonomy> it=dts.getTaxonomyByNamespace(targetNamespace);
				while(it.hasNext()){
					XBRLTaxonomy tax=it.next();
					XdmNode doc=tax.getOldDocument();
					if(doc!=null){
						for(int i=0;i<locationsArray.length;i++){
							URI href=null;
							if(baseURI!=null)
								href=new URI(baseURI).resolve(locationsArray[i]);
							else
								href=new URI(locationsArray[i]);
							if(href.equals(tax.getDocumentURI())){
								resultSources.add(doc.asSource());
							}
						}
					}
				}
			}

			Source[] resultSourcesArray=null;
			// The chosen source is cached in the DTS under its namespace.
			if(resultSources.size()>0 && dts!=null){ // cache the selected source by namespace
				Source s2=resultSources.get(0);
				dts.addSourceToCacheByNamespace(targetNamespace, s2);
			}
			// Only the first collected source is returned, even when several were added.
			if (resultSources.size()>0){  // return preselected source to transformer
				resultSourcesArray=new Source[]{resultSources.get(0)};
			}else{
				resultSourcesArray=new Source[]{};
			}
			return resultSourcesArray;
		} catch (URISyntaxException use) {
			XPathException e=new XPathException("URISyntaxException is:", use);
			throw e;
		}
	}	
	
	/**
	 * This resolver as a plain URIResolver (the last step of the document resolver chain), for a
	 * document known only by its location: the DTS, the embedded copy of an official document, the
	 * configured URI resolver, then a direct connection. A separate object, so the resolvers that
	 * take either kind of resolver still see this one as a SchemaURIResolver.
	 */
	public URIResolver asURIResolver() {
		return new URIResolver() {
			@Override
			public Source resolve(String href, String base) throws TransformerException {
				try {
					URI sysID = base == null ? new URI(href) : XBRLDocument.resolveURI(new URI(base), new URI(href));
					Source s = null;
					if (dts != null)
						s = dts.resolve(sysID);
					if (s == null)
						s = XBRL.getDocumentSource(sysID);
					if (s == null && uriResolver != null)
						s = uriResolver.resolve(href, base);
					if (s == null) {
						try {
							URLConnection con = sysID.toURL().openConnection();
							con.setConnectTimeout(20000);
							s = new StreamSource(con.getInputStream());
							s.setSystemId(sysID.toString());
						} catch (IOException | IllegalArgumentException ioe) {
							throw new TransformerException("Cannot load file: " + sysID, ioe);
						}
					}
					return s;
				} catch (URISyntaxException use) {
					throw new TransformerException("URISyntaxException is:", use);
				}
			}
		};
	}

	/**
	 * Builds trace text such as "loc[0]=a.xsd, loc[1]=b.xsd".
	 */
	static private String reportLocationsArray(String[] locationsArray){
		StringBuilder sb=new StringBuilder();
		if (locationsArray==null)
			return sb.toString();
		int i=0;
		for (String loc: locationsArray) {
			if (i>0) sb.append(", ");
			sb.append("loc[").append(i); sb.append("]=");sb.append(loc);
			i++;
		}
		return sb.toString();
	}
	

	/**
	 * The configuration's URI resolver becomes the third lookup step in resolve.
	 */
	public void setConfiguration(Configuration config) {
		this.uriResolver=config.getURIResolver();
	}


}
