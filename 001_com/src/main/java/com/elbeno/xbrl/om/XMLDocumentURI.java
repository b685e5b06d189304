package com.elbeno.xbrl.om;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.resolvers.DTSCatalogURIResolver;
import com.elbeno.xbrl.om.resolvers.DynamicCacheCatalogResolver;
import com.elbeno.xbrl.om.resolvers.LocalResourceURIResolver;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.XBRLSchemaURIResolver;
import com.elbeno.xbrl.om.resolvers.ZipCascadeURIResolver;
import com.elbeno.xbrl.om.sax.DTSDiscoveryInfo;
import com.elbeno.xbrl.om.sax.XBRLDocumentInfo;
import com.elbeno.xbrl.om.sax.XBRLTreeModelDTSBuilder;
import com.elbeno.xbrl.om.utr.UTRProcessor;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.Level;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class represents an XML Document associated to an external resource, i.e.
 * it has an identifiable URI
 *
 *
 */
public class XMLDocumentURI implements XBRLDTSDocument, XBRLValidation, XBRLHasDTSTarget, Serializable{
	
	/**
	 * From {@link Serializable}
	 */
	private static final long serialVersionUID = 3073684547053765688L;
	
	
	private DocumentInfo doc = null;
	private DTSContainer dts = null;
	private Integer documentURI = null;
	private File localFile = null;
	private String sourcePackageName = null;
	private String sourcePackageVersion = null;
	transient protected DTSDiscoveryInfo ddInfo = null;
	transient protected XBRLDocumentInfo documentInfo = null;
	
	private XBRLDocumentRootNode rootNode = null;
	
	/**
	 * Cache DTS code
	 */
	protected Integer key = null;
	
	
	protected transient XBRLValidationImpl validation = new XBRLValidationImpl(this){
		protected XBRLValidationReport performXBRLValidation(XBRLPlugInProcessor processor) {
			if(processor instanceof XBRLCoreProcessor){
				return validateDocumentURI((XBRLCoreProcessor)processor);
			}else if(processor instanceof EFMProcessor){
				return validateEFM((EFMProcessor)processor);
			}else if(processor instanceof UTRProcessor){
				return validateUTR((UTRProcessor)processor);
			}else if(processor instanceof QualityProcessor){
				return validateFRTA((QualityProcessor)processor);
			}
			// Other processor types get no report here; validate turns that into an empty report.
			return null;
		}
	};

	public DTSContainer getContainer(){
		return dts;
	}

	/**
	 * Loads the XMLDocument from the given {@link Source} but with the associated {@link URI}
	 * @param dts DTSContainer associated with this document
	 * @param newElementURI URI associated to the document
	 * @param source Source of the data
	 * @param add true indicates this document will be added to the cache
	 * @param patientZero Document from which the discovery happens
	 * @throws DTSDiscoveryException 
	 * @link DTSDiscoveryException if something goes wrong during the creation of document URI and there was a client 
	 * document on which to report the error 
	 */
	public XMLDocumentURI(DTSContainer dts, URI newElementURI, Source source, boolean add, XBRLDTSDocument patientZero) throws DTSDiscoveryException{
		// The code is reserved before parsing. setURI then checks and normalizes the URI and
		// rewrites the parsed document's base and system ID under the same code.
		this(dts, dts.getNewURICode(newElementURI), source, add, patientZero);
		setURI(newElementURI);
	}
	
	/**
	 * Loads the XMLDocument from the given {@link Source} associated to the given code 
	 * @param dts DTSContainer associated with this document
	 * @param newElementURICode code associated to the document
	 * @param source Source of the data
	 * @param add true indicates this document will be added to the cache
	 * @param patientZero Document from which the discovery happens
	 * @throws DTSDiscoveryException 
	 * @link DTSDiscoveryException if something goes wrong during the creation of document URI and there was a client 
	 * document on which to report the error 
	 */
	public XMLDocumentURI(DTSContainer dts, Integer newElementURICode, Source source, boolean add, XBRLDTSDocument patientZero) throws DTSDiscoveryException{
		this(dts);
		documentURI = newElementURICode;
		// Caching happens before the load, so the entry is in the container while the document is
		// parsed.
		if(add){
			getContainer().cachePut(this);
		}
		
		WrapsXdmNodeAndLocalFileInfo helper = loadFromUriOrSource(newElementURICode, source, dts, patientZero);
		setDocument(helper.node);
		localFile = helper.localFile;
		sourcePackageName = helper.packageName;
		sourcePackageVersion = helper.version;
		ddInfo = helper.ddinfo;
	}
	
	@Override
	public void clear() throws Throwable {
		DTSContainer dts = getContainer();
		// Child links and the cache entry are keyed by the DTS key and the URI code, so they are
		// removed before both fields are nulled.
		if(dts != null && key != null){
			dts.removeAllChildren(key);
			if(documentURI != null){
				dts.cacheRemove(documentURI);
			}
		}
		
		validation = null;
		documentURI = null;
		key = null;
		ddInfo = null;
		documentInfo = null;
		localFile = null;
		rootNode = null;
		if(doc != null){
			DocumentImpl docImpl = (DocumentImpl)doc;
			docImpl.delete();
			doc = null;
		}
		this.dts = null;
	}
	
	/**
	 * Verifies if the given URI is correct for XBRL documents.
	 * @param newURI
	 * @throws DTSDiscoveryException If the file name is generating problems, i.e. the workspace is case insensitive
	 */
	private void checkURI(URI newURI) throws DTSDiscoveryException{
		if(newURI == null){
			return;
		}
		URI absoluteURI;
		try {
			absoluteURI = URITools.makeAbsolute(this.getContainer().getBaseURI(), newURI);
			absoluteURI = URITools.getNormalURI(absoluteURI);
			// The result is rebuilt from its string so the comparison with newURI below is on the
			// string form.
			absoluteURI = URI.create(absoluteURI.toString());
		} catch (RuntimeException e1) {
			throw new DTSDiscoveryException(2, newURI.toString());
		}
		
		//A file URI that differs from its normalized absolute form may point to a different real file name
		if(!(this instanceof XBRLInstance) && "file".equals(absoluteURI.getScheme())){
			if(!newURI.equals(absoluteURI)){
				if(LogUtils.isEnabledFor(getContainer().log, Level.WARN)){
					getContainer().log.log(Level.WARN, "Real file name for "+ newURI.toString() + " is " + absoluteURI + ". They are not equal and in some systems this may raise DTS Discovery problems");
				}
				// A value of error stops discovery, warning (the default) records an
				// inconsistency, and any other value only logs.
				String dtsProblem = getContainer().getProperties().getProperty("http://www.reportingstandard.com/properties/dts-discovery-on-different-file-names", "warning");
				if("error".equals(dtsProblem)){
					throw new DTSDiscoveryException(
							2,
							newURI);
				}
				if("warning".equals(dtsProblem)){
					getContainer().addInconsistency(new XBRLInconsistencyDTSDiscovery(640, newURI));
				}
			}
		}
	}
	
	/**
	 * This function returns the filesystem {@link File} associated with this DocumentInfo
	 * 
	 * @return File
	 */
	public File getLocalFile(){
		return localFile;
	}
	public String getPackageName() {
		return sourcePackageName;
	}
	public String getPackageVersion(){
		return sourcePackageVersion;
	}
	
	/**
	 * Carries the information recovered when a document is resolved: its node, the local
	 * {@link File}, the DTS discovery information and the source package data
	 */ 
	private static class WrapsXdmNodeAndLocalFileInfo{
		File localFile = null;
		XdmNode node;
		DTSDiscoveryInfo ddinfo;
		String packageName;
		String version;
	}
	
	/**
	 * Resolves document with its URI, or even using an specific Source
	 * @param nodeURICode Code of the document URI in the container
	 * @param source Specific source. May be null
	 * @param dts Container for any XBRL information
	 * @param patientZero Document to relate in case of errors in DTS Discovery
	 * @return node of the document and the information associated to it
	 * @throws DTSDiscoveryException When the document is not found or an exception appear at the loading phase
	 */
	private static WrapsXdmNodeAndLocalFileInfo loadFromUriOrSource(Integer nodeURICode, Source source, final DTSContainer dts, XBRLDTSDocument patientZero) throws DTSDiscoveryException{
		
		if(LogUtils.isEnabledFor(dts.log, Level.DEBUG)){
			dts.log.log(Level.DEBUG, "Creation of document "+dts.getCodeURI(nodeURICode).toString());
		}
		
		WrapsXdmNodeAndLocalFileInfo output = null;
		Source sourceToUse = null;
		boolean httpsRetried = false;
		boolean needRecreation = false;
		DTSDiscoveryException problem = null;
		
		//0. This will be executed twice, at maximum, in order to retry an http resource through https
		do{
			needRecreation = false;
			
			//1. Shift to https on the retry
			if(httpsRetried){
				URI currentURI = dts.getCodeURI(nodeURICode);
				// The container's code is remapped to the https form, so getCodeURI and
				// getSourceFromUri below see the new scheme. A URI that is not http has no such
				// form, so the stored first failure is rethrown.
				if("http".equals(currentURI.getScheme())){
					try {
						currentURI = new URI("https", currentURI.getUserInfo(), currentURI.getHost(), currentURI.getPort(),
								currentURI.getPath(), currentURI.getQuery(), currentURI.getFragment());
						dts.replaceURICode(nodeURICode, currentURI);
					} catch (URISyntaxException e1) {
						//2. If the https URI cannot be built, we will throw the previous problem
						throw problem;
					}
				}else{
					throw problem;
				}
			}
			
			try {
				//3. Resolve the given resource
				if(source == null || source instanceof NoReusableSource){
					sourceToUse = getSourceFromUri(nodeURICode, dts);
				}else{
					sourceToUse = source;					
				}
				
				try {
					//4. The URI MUST be in its normal form
					String fixedSystemID = URITools.fixFileSchemeURIToString(new URI(sourceToUse.getSystemId()));
					sourceToUse.setSystemId(fixedSystemID);
				} catch (URISyntaxException e1) {
					//We want to parse URIs ignoring any syntactically error 
				}
				
				if(sourceToUse instanceof SAXSource){
					SAXSource saxsource = (SAXSource)sourceToUse;
					// Only a reader the caller left unset is replaced; a supplied reader keeps its
					// own entity resolver.
					if(saxsource.getXMLReader() == null){
						//Set up a reader whose entities are resolved through the configured or the XBRL resolvers
						try {
							XMLReader xr = XMLReaderFactory.createXMLReader();
							EntityResolver resolver = null;
							Object resolverObject = dts.getConfiguration().getUnderlyingConfiguration().getURIResolver();
							if(resolverObject instanceof EntityResolver){
								resolver = (EntityResolver)resolverObject;
							}else{
								URIResolver r = new XBRLSchemaURIResolver(null).asURIResolver();
								// parseBoolean of an absent property is false, so the dynamic
								// cache lookup is used unless storing into the cache is enabled.
								boolean isToCheckCache = !Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable"));
								DynamicCacheCatalogResolver dynamicResolver = null;
								if(isToCheckCache){
									dynamicResolver = new DynamicCacheCatalogResolver(r);
								}
								
								// Each resolver wraps the next: LocalResource over TaxonomyPackage
								// over ZipCascade over DTSCatalog over, optionally, DynamicCache
								// over XBRLSchema.
								DTSCatalogURIResolver cr = isToCheckCache ? new DTSCatalogURIResolver((URIResolver)dynamicResolver) : new DTSCatalogURIResolver(r);
								ZipCascadeURIResolver zip = new ZipCascadeURIResolver((URIResolver)cr);
								TaxonomyPackageURIResolver tpur = new TaxonomyPackageURIResolver((URIResolver)zip);
								
								//5. When the resource is resolved, the URI must be recovered and inserted at the system ID of the string 
								resolver = new LocalResourceURIResolver((URIResolver)tpur);
							}
							xr.setEntityResolver(resolver); 
							// A reader that does not recognize or support this feature fails here,
							// and the failure is wrapped in a DTSDiscoveryException.
							xr.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
							
							saxsource.setXMLReader(xr);
						} catch (SAXNotRecognizedException e) {
							throw new DTSDiscoveryException(10, e);
						} catch (SAXNotSupportedException e) {
							throw new DTSDiscoveryException(10, e);
						} catch (SAXException e) {
							throw new DTSDiscoveryException(10, e);
						}
					}
					
					//Check remote resources with a HEAD request, following redirections and reporting HTTP errors
					InputSource is = saxsource.getInputSource();
					String uri = is.getSystemId();
					// Only system IDs starting with http, which also matches https, and with no
					// byte or character stream attached are probed. Codes below 300 let loading go
					// on.
					if(uri.startsWith("http") && is.getByteStream() == null && is.getCharacterStream() == null){
						try {
							URLConnection conn;
							conn = (new URL(uri)).openConnection();
							URITools.configureURLConnection(conn);
							if(conn instanceof HttpURLConnection){
								HttpURLConnection cc = (HttpURLConnection)conn;
								cc.setRequestMethod("HEAD");
								int code = cc.getResponseCode();
								if(code >= 300 && code < 400){
									// Only the first Location header is used, and it replaces the
									// system ID without probing the new location.
									List<String> locations = cc.getHeaderFields().get("Location");
									if(locations != null && !locations.isEmpty()){
										sourceToUse.setSystemId(locations.get(0));
									}
								}else if(code >= 400 && code < 500){
									throw new DTSDiscoveryException(17, uri, code);
								}else if(code >= 500){
									throw new DTSDiscoveryException(18, uri, code);
								}
							}
						} catch (MalformedURLException e) {
							//Pass. The system ID do not has a valid URL
						} catch (IOException e) {
							//Pass. The system ID do not has a valid URL -> The URIResolver is able to identify it
						}
					}
				}
				
				
				output = new WrapsXdmNodeAndLocalFileInfo();
				// Local file and package data exist only for sources resolved through a catalog;
				// other sources leave them null.
				if(sourceToUse instanceof XBRLSourceCatalogInterface){
					output.localFile = ((XBRLSourceCatalogInterface)sourceToUse).getLocalFile();
					output.packageName = ((XBRLSourceCatalogInterface)sourceToUse).getPackageName();
					output.version = ((XBRLSourceCatalogInterface)sourceToUse).getVersion();
				}
				
				// The linked tree model is needed: clear() and setURI cast the built document to
				// DocumentImpl.
				XBRLTreeModelDTSBuilder treeBuilder = new XBRLTreeModelDTSBuilder(TreeModel.LINKED_TREE, dts);
				
				//Built document
				output.node = XMLTools.newDocumentBuilder(dts.getFastConfiguration(), treeBuilder, null).build( sourceToUse );

				
				// Read after the build, once the builder has gone through the whole document.
				output.ddinfo = treeBuilder.getDTSDiscoveryInfo();
				
				//6. Files are added to the cache if they are not originally from it, also including the new system id
				if(!(sourceToUse instanceof XBRLSourceCatalogInterface)){
					String dir = dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-path");
					if(dir != null && Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/dts-store-cache-enable"))){
						DynamicCacheCatalogResolver.storeSystemId(sourceToUse.getSystemId(), new File(dir));
					}
				}
				
			} catch (XBRLRuntimeException e) {
				throw new DTSDiscoveryException(10, e, patientZero, dts.getCodeURI(nodeURICode).toString());
			} catch (SaxonApiException e) {
				//7. Take care of BOM Exceptions: java.io.IOException: Invalid byte 1 of 1-byte UTF-8 sequence.
				if(e.getCause() instanceof XPathException){
					XPathException pe = (XPathException)e.getCause();
					// A parse error is reported with its line and column.
					if(pe.getCause() instanceof SAXParseException){
						SAXParseException se = (SAXParseException)pe.getCause();
						throw new DTSDiscoveryException(12, se, 
								patientZero, dts.getCodeURI(nodeURICode), 
								se.getLineNumber(), se.getColumnNumber());
					}else if(pe.getException() instanceof IOException){
						IOException ioe = (IOException)pe.getException();
						// An HTTP error status met while reading is reported with the system ID
						// and message, without retry.
						if(ioe.getMessage().startsWith("Server returned HTTP response code:")){
							throw new DTSDiscoveryException(
									14, 
									sourceToUse.getSystemId(), 
									pe.getException().getMessage());
						}
						try {
							// The exception's message key is read by reflection from a field named
							// fKey. If the class has no such field, or access fails, no retry
							// happens.
							Field fkey = ioe.getClass().getDeclaredField("fKey");
							fkey.setAccessible(true);
							// An InvalidByte key on the first pass is the only trigger for the
							// single https retry; httpsRetried is never reset, so the loop runs at
							// most twice.
							if("InvalidByte".equals(fkey.get(ioe)) && !httpsRetried){
								httpsRetried = true;
								needRecreation = true;
							}
						} catch (Exception e1) {
							//The exception class does not provide the key field
						}
					}
				}
				// The problem is kept even when retrying, so a second pass that cannot switch to
				// https rethrows this first failure instead.
				problem = new DTSDiscoveryException(10, e.getCause(), 
						patientZero, dts.getCodeURI(nodeURICode).toString());
				if(!needRecreation){
					throw problem;
				}
			} catch (TransformerException e) {
				throw new DTSDiscoveryException(10, e, 
						patientZero, dts.getCodeURI(nodeURICode).toString());
			} finally{
				// The source is closed after every pass, on success or failure, including before
				// the retry resolves a new one.
				XMLTools.closeSource(sourceToUse);
			}
		}while(needRecreation);
		
		return output;
	}
	
	/**
	 * This function provide the needed code to obtain the {@link Source} object associated to the
	 * given document code.
	 * 
	 * @param docCode code of the document URI
	 * @param container DTSContainer associated with the Document
	 * @return Source
	 * @throws TransformerException, DTSDiscoveryException
	 */
	private static Source getSourceFromUri(Integer docCode, DTSContainer container) throws TransformerException, DTSDiscoveryException {
		
		Source output = null;
		try {
			output = container.resolve(container.getCodeURI(docCode));
		} catch (RuntimeException e) {
			// A DTSDiscoveryException wrapped in a runtime exception is rethrown as itself. Other
			// runtime failures fall through to the not-found error below.
			Throwable cause = e.getCause();
			if(cause instanceof DTSDiscoveryException){
				throw (DTSDiscoveryException)cause;
			}


		}
		
		if(output ==null){
			throw new DTSDiscoveryException(
					2,
					container.getCodeURI(docCode));
		}
		
		return output;
	}

	/**
	 * Copies the state of the given document
	 * @param x Base document
	 * @param add true indicates this document will be added to the cache
	 */
	protected XMLDocumentURI(XMLDocumentURI x, boolean add) throws DTSDiscoveryException{
		this(x.getContainer());
		
		// The document, root node, discovery info and document info are the same objects as in x.
		this.key = x.key;
		this.documentURI = x.documentURI;
		this.localFile = x.localFile;
		this.sourcePackageName = x.sourcePackageName;
		this.sourcePackageVersion = x.sourcePackageVersion;
		this.ddInfo = x.ddInfo;
		this.documentInfo = x.documentInfo;
		
		
		this.doc = x.doc;
		this.rootNode = x.rootNode;
		
		if(add){
			getContainer().cachePut(this);
		}
	}
	
	/**
	 * Document with URI and document as described in a node
	 * @param dts
	 * @param node
	 * @param x Base document
	 */
	protected XMLDocumentURI(DTSContainer dts, XdmNode node, XMLDocumentURI x){
		this(dts);
		setDocument(node);
		this.key = x.key;
		this.documentURI = x.documentURI;
		this.localFile = x.localFile;
		this.sourcePackageName = x.sourcePackageName;
		this.sourcePackageVersion = x.sourcePackageVersion;
		this.ddInfo = x.ddInfo;
		// ddInfo is the same object as in x, so clearing its root node affects x too.
		this.ddInfo.setRootNode(null);
		this.documentInfo = x.documentInfo;
	}
	
	/**
	 * In the successfully operation of the XBRLDTS SAX Parser, a document must be obtained in TreeModel
	 * @param node XdmNode as the DocumentInfo created by the XBRLDTS SAX Parser
	 */
	protected void setDocument(XdmNode node){
		NodeInfo rootNode = node.getUnderlyingNode();
		// A node that is not a document root is ignored, leaving doc unchanged.
		if(rootNode instanceof DocumentInfo){
			doc = (DocumentInfo)rootNode;
		}
	}
	
	public int hashCode() {
	    int result = 1;
	    // getDTSKey allocates a key and registers this document in the container when none exists,
	    // so hashing has that side effect. With key 7 the hash is 41 * 1 + 7 = 48.
	    result = 41 * result + ((getDTSKey() == null) ? 0 : getDTSKey().hashCode());
	    return result;
	}
	
	
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		XMLDocumentURI other = (XMLDocumentURI) obj;
		if (getDTSKey() == null) {
			if (other.getDTSKey() != null) {
				return false;
			}
		} else if (!getDTSKey().equals(other.getDTSKey())) {
			return false;
		}
		return true;
	}

	
	/**
	 * XMLDocumentURI built from an existing node
	 * @param dts DTSContainer associated with this document
	 * @param node Node of the document
	 */
	public XMLDocumentURI(DTSContainer dts, XdmNode node){
		this(dts);
		this.setDocument(node);
	}

	/**
	 * Constructor for an XMLDocument with only its container
	 */
	protected XMLDocumentURI(DTSContainer dts){
		this.dts = dts;
	}
	
	/**
	 * This function can modify the URI of an XMLDocumentURI. It also changes the hash code of this object.
	 * @param newURI The new URI of the document
	 * @throws DTSDiscoveryException 
	 * @return boolean This method returns true if the hashcode changes
	 */
	public boolean setURI(URI newURI) throws DTSDiscoveryException {
		checkURI(newURI);
		Integer originalCode = documentURI;
		URI oldURI = getDocumentURI();
		URI requestedURI = newURI;

		// The fragment is dropped, so a.xsd#f becomes a.xsd.
		newURI = newURI == null ? null : URITools.removeFragment(URI.create(newURI.normalize().toString()));
		if(newURI == null){
			documentURI = null;
		}else{
			// A relative URI is resolved against the current document URI, or against the working
			// directory through File when there is none. The URI as requested, not the normalized
			// one, is what gets resolved.
			if(!newURI.isAbsolute()){
				if(oldURI == null){
					newURI = new File(newURI.toString()).toURI().normalize();
				}else{
					newURI = URITools.removeFragment(oldURI.resolve(requestedURI).normalize());
				}
			}
			
			// The first URI allocates a code; later ones keep the code and remap it. So the method
			// returns false on a remap, and true when the code was newly allocated or set to null.
			if(documentURI == null){
				documentURI = getContainer().getNewURICode(URI.create(newURI.toString()));
			}else{
				getContainer().replaceURICode(documentURI, URI.create(newURI.toString()));
			}
		}
		

		XMLFragment node = this.getDocumentRootNode();
		if(node != null){
			DocumentImpl docImpl = node.getPhysicalRoot();
			if(docImpl != null){
				if(newURI != null){
					docImpl.setBaseURI(newURI.toString());
					docImpl.setSystemId(newURI.toString());
				}else{
					docImpl.setBaseURI(null);
					docImpl.setSystemId(null);
				}
			}
			
			node.checkHRef(oldURI, newURI);
		}
		
		return originalCode != null ? !originalCode.equals(documentURI) : true;
	}
	
	/**
	 * This function returns the root node of this document.<br/>
	 * When there is no document, a new root node is created
	 * 
	 * @return XBRLDocumentRootNode
	 */
	public XBRLDocumentRootNode getDocumentRootNode(){
		// The root is cached once found. If doc's root is not an XBRLDocumentRootNode, null is
		// returned and the lookup repeats on the next call. With no doc, newRootNode supplies one,
		// which is null here unless a subclass overrides it.
		if(rootNode == null){
			if(doc != null){
				NodeInfo n = XMLTools.rootNode(doc);	
				if(n instanceof XBRLDocumentRootNode){
					rootNode = ((XBRLDocumentRootNode)n);
				}
			}else {
				rootNode = newRootNode();
			}
		}
		return rootNode;
	}
	
	protected XBRLDocumentRootNode newRootNode(){
		return (XBRLDocumentRootNode)null;
	}
	
	protected boolean requiresChangeConf(DTSContainer dts){
		if(doc == null){
			return false;
		}
		// A change is skipped only when the document was built with the container's current
		// underlying configuration and document info has been set.
		if(doc.getConfiguration() == dts.getConfiguration().getUnderlyingConfiguration() && documentInfo != null){
			return false;
		}
		return true;
	}
	
	/**
	 * This function returns the document built over the current root node
	 * @return XdmNode
	 */
	public XdmNode getDocument(){
		XBRLDocumentRootNode n = this.getDocumentRootNode();
		return new XdmNode(n);
	}

	/**
	 * This function return the first version of the document
	 * @return XdmNode
	 */
	public XdmNode getOldDocument(){
		return new XdmNode(doc);
	}

	public URI getDocumentURI(){
		return getContainer().getCodeURI(getDocumentURICode());
	}
	
	/**
	 * @return the code associated in the container
	 */
	public Integer getDocumentURICode(){
		return documentURI;
	}
	
	public void setDocumentURICode(Integer docCode){
		this.documentURI = docCode;
	}
	
	/**
	 * @return URI computed for base, relative to document URI
	 */
	public URI getBase(){
		XBRLDocumentRootNode rn = this.getDocumentRootNode();
		// xml:base on the root is resolved against the document URI; base sub/ on dir/a.xml gives
		// dir/sub/.
		XBRLAttribute base = rn.getAttribute(new QName("http://www.w3.org/XML/1998/namespace", "base"));
		if(base != null){
			return this.getDocumentURI().resolve(base.getStringValue());
		}
		return this.getDocumentURI();
	}
	
	/**
	 * This function is useful to return a friendly name to use in the tree viewers
	 * @return Name to use in graphics
	 */
	public String getFriendlyName(){
		return this.getDocumentRootNode().getFriendlyName();
	}

	@Override
	public Iterator<XMLDocumentURI> getChildren() {
		return new XMLDocumentIterator(getContainer().getChildren(getDTSKey()), getContainer());
	}
	
	public boolean addChild(XMLDocumentURI x){
		if(x == null){
			return false;
		}
		if(x == this){
			return false;
		}
		// Both sides are identified by DTS key, so this allocates a key for either document that
		// has none.
		return getContainer().addChild(getDTSKey(), x.getDTSKey());
	}
	
	public void delChild(XMLDocumentURI x){
		if(x == null){
			return;
		}
		getContainer().removeChild(getDTSKey(), x.getDTSKey());
	}
	

	private static class XMLDocumentIterator implements Iterator<XMLDocumentURI>{

		Iterator<Integer> internalIterator;
		DTSContainer dts;
		XMLDocumentIterator(Set<Integer> set, DTSContainer dts){
			this.dts = dts;
			// A null child set gives an empty iterator.
			this.internalIterator = set==null ? null : set.iterator();
		}
		
		@Override
		public boolean hasNext() {
			return internalIterator == null ? false : internalIterator.hasNext();
		}

		@Override
		public XMLDocumentURI next() {
			Integer key = internalIterator.next();
			
			return (XMLDocumentURI) dts.getCodeDocument(key);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		 
	}
	
	/**
	 * Default implementation for the validation of document URI
	 * These current local techniques do not penalize to XMLDocumentNotXML
	 */
	protected XBRLValidationReport validateDocumentURI(XBRLCoreProcessor processor){
		return new XBRLValidationReport(getContainer());
	}
	
	protected XBRLValidationReport validateEFM(EFMProcessor processor){
		return new XBRLValidationReport(getContainer());
	}
	
	protected XBRLValidationReport validateFRTA(QualityProcessor processor){
		return new XBRLValidationReport(getContainer());
	}
	
	protected XBRLValidationReport validateUTR(UTRProcessor processor){
		return new XBRLValidationReport(getContainer());
	}

	/**
	 * This method converts a Simple Taxonomy to a <strong>Discoverable Taxonomy Set (DTS)</strong>. The "Clients"
	 * and the "Schema Referenced" are joined into the previous Taxonomy.
	 * 
	 * By default, a document is not discoverable
	 * @param clientDoc
	 * @throws DTSDiscoveryException
	 */
	public void discoverDTS(XBRLDTSDocument clientDoc) throws DTSDiscoveryException, LicenseVerificationException {
		throw new DTSDiscoveryException(3);
	}

	/**
	 * By default, the key is taken from the next document key code of the container. You have to override
	 * this method if need a pragmatic change
	 */
	@Override
	public Integer getDTSKey(){
		// The key is assigned lazily and the document registered under it. After setDTSKey(null)
		// the next call allocates a fresh key.
		if(key == null){
			DTSContainer dts = getContainer();
			key = dts.getNextDocumentKeyCode();
			dts.setDocumentCode(this);
		}
		return key;
	}

	public void setDTSKey(Integer key) {
		this.key=key;
	}

	/**
	 * Function to verify if a document is in the DTS
	 * The parse is an in deep search based in documents and ignoring the fragments if exists
	 * @param uri URI
	 */
	public boolean isInDTS(URI uri){
		HashSet<URI> visited = new HashSet<URI>();
		return isInDTS(uri, visited);
	}
	
	private boolean isInDTS(URI uri, HashSet<URI> visited){
		// The visited set stops cycles between documents that reference each other. Only children
		// are compared, never this document's own URI.
		visited.add(this.getDocumentURI());
		if(uri.getFragment() != null){
			// The fragment is cut at '#', so a.xsd#f is looked up as a.xsd.
			int pos = uri.toString().indexOf('#');
			uri = URI.create(uri.toString().substring(0,pos));
		}
		
		Iterator<XMLDocumentURI> it = this.getChildren();
		XMLDocumentURI doc;
		URI docURI;
		while(it.hasNext()){
			doc = it.next();
			docURI = doc.getDocumentURI();
			if(docURI.equals(uri)){
				return true;
			}
			if(!visited.contains(docURI) && doc.isInDTS(uri, visited)){
				return true;
			}
		}
		return false;
	}
	
	

	/**
	 * The main validation is based in the inconsistencies and in the children of this node
	 */
	@Override
	public XBRLValidationReport getValidationReport() {
		return validation.getValidationReport();
	}
	
	@Override
	public XBRLValidationReport validate(XBRLPlugInProcessor processor) {
		XBRLValidationReport report = validation.validate(processor);
		// A null report becomes an empty one, so callers never receive null.
		if(report == null){
			return XBRLValidationReport.getEmptyValidationReport(this.getContainer());
		}else{
			return report;
		}
	}
	
	@Override
	public void invalidate() {
		validation.invalidate();
	}
	
	@Override
	public boolean invalidate(XBRLValidation.Direction direction) {
		return validation.invalidate(direction);
	}

	@Override
	public boolean isOnValidation(){
		return validation.isOnValidation();
	}

	
	/**
	 * This method returns null if not the DTSDiscovery object was present on the time
	 * of the loading of this document.
	 */
	public DTSDiscoveryInfo getDTSDiscoveryInfo(){
		return ddInfo;
	}

	public void setXBRLDocumentInfo(XBRLDocumentInfo documentInfo){
		this.documentInfo = documentInfo;
	}
	
	public XBRLDocumentInfo getXBRLDocumentInfo(){
		return this.documentInfo;
	}
	
	public void setDTSDiscoveryInfo(DTSDiscoveryInfo ddInfo){
		this.ddInfo = ddInfo;
	}

	
	public void setNodeName(QName qname) {
		XBRLDocumentRootNode rn = this.getDocumentRootNode();
		if(rn != null){
			rn.setNodeName(qname);
		}
	}
	
	public void setRootNode(XBRLDocumentRootNode rootNode){
		if(this.rootNode != rootNode){
			this.rootNode = rootNode;
			// The root is linked back to this document only for XBRLDocument instances.
			if(this instanceof XBRLDocument && this.rootNode != null){
				this.rootNode.setRootDocument((XBRLDocument)this);
			}
		}
	}

	public XdmValue evaluateList(String xpathQuery) {
		XMLFragment n = this.getDocumentRootNode();
		if(n != null){
			return n.getXPath().evaluateList(xpathQuery);
		}
		return null;
	}

	public String getXPathToRoot(){
		XMLFragment n = this.getDocumentRootNode();
		if(n != null){
			return n.getXPathToRoot();
		}
		return null;
	}
	
	/**
	 * The DTSContainer can vary if this document was moved from one environment to other
	 * @param container
	 */
	public void setContainer(DTSContainer container) {
		this.dts = container;
	}

	public String getPrefix(String namespaceURI){
		 XBRLDocumentRootNode r = this.getDocumentRootNode();
		 if(r == null){
			 return null;
		 }
		 return r.getPrefix(namespaceURI);
	}

	
	public Iterator<String> getPrefixes(String namespaceURI) {
		XBRLDocumentRootNode r = this.getDocumentRootNode();
		if(r == null)
			return null;
		return r.getPrefixes(namespaceURI);
	}
}
