/*
 * Configures and runs the conversion of XBRL instance documents into report output through the
 * standard Transformer interface. The constructor reads a configuration file that must pass strict
 * schema validation. The file lists one or more DTSs. For each one the code loads the DTS, may
 * prepare a dimensional infoset consumer, creates the listed fact handlers and pre-fills a pool of
 * report handlers. transform parses the source and picks the first configured DTS that the
 * instance belongs to. It borrows a report handler from that DTS's pool and streams the contexts
 * and facts through the fact handlers. It then sends the report handler's result to the output
 * target and returns the handler to the pool.
 */
package com.elbeno.xbrl.transform;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.transform.target.DataTargetConfigurationFileException;
import com.elbeno.xbrl.transform.target.FactHandlerException;
import com.elbeno.xbrl.transform.target.XBRLFactHandler;
import com.elbeno.xbrl.transform.target.XBRLFactHandlerInterface;
import com.elbeno.xbrl.transform.target.XBRLReportHandlerInterface;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

/**
 * Configuration is fixed at construction: after that, htMap and dtsOrder are only read, while the
 * handler pools inside each pack change as transforms borrow and return handlers.
 */
public class TransformProcessor extends Transformer   {
	
	
	private URI uriOfConfigFile=null;
	private Properties properties=new Properties();
	private Hashtable<String,Object> parameters=new Hashtable<String,Object>();
	private ErrorListener errorlistener=null;
	private URIResolver uriresolver=null;
	/**
	 * The schema is looked up first as a classpath resource by this name. transformerSchemaURI is
	 * the fallback location and is also the system id given to the schema.
	 */
	private static String transformerSchemaFileName="transformer-proc-2008.xsd";
	private static String transformerSchemaURI="http://schemas.vendor.example/schemas/mapper/"+transformerSchemaFileName;
	/**
	 * Holds one pack per configured DTS and is filled only by readConfigFile. Callers of the
	 * lookup methods must pass a DTSContainer created from this configuration, because an unknown
	 * key yields no pack.
	 */
	private Hashtable<DTSContainer,ClsTransformPack> htMap=null;
	private Vector<DTSContainer> dtsOrder=new Vector<DTSContainer>();
	
	
		
	private TransformProcessor getInstance(){
		return this;
	}
	
	/**
	 * Per-DTS state: the fact handlers run on every instance, the optional dimensional consumer,
	 * and a pool of report handlers. availableStatus maps each pooled handler to true while it is
	 * free and to false while a transform uses it.
	 */
	private class ClsTransformPack{
		private Vector<XBRLFactHandlerInterface> vTrans=null;
		private XDTInfosetConsumer xdt=null;
		private Vector<XBRLReportHandlerInterface> resultPool=new Vector<XBRLReportHandlerInterface>();
		private Hashtable<XBRLReportHandlerInterface,Boolean> availableStatus=new Hashtable<XBRLReportHandlerInterface,Boolean>();
		/**
		 * The report handler class needs a public constructor that takes a TransformProcessor.
		 * paramsHandlerConstructor passes this processor as the only argument, so every report
		 * handler is bound to the processor that created it.
		 */
		private Constructor<XBRLReportHandlerInterface> handlerConstructor=null;
		private Object[] paramsHandlerConstructor=new Object[]{getInstance()};
		private URI handlerConfigFile=null;
	}
	
	/**
	 * Construction fails with a RuntimeException unless the platform verifier reports the MAP
	 * feature, and a verification exception counts as not allowed. The URI must be set before
	 * readConfigFile, because that method opens it.
	 */
	public TransformProcessor(URI uri) throws TransformConfigurationFileException  {
		Boolean allowed=false;
		try{
			allowed=new Boolean(Platform.getVerifier().getFeature("MAP"));
		}catch(LicenseVerificationException ex){
			allowed=false;
		}
		if(!allowed)
			throw new RuntimeException("The supplied license does not support XBRL mapper,loader and transformer support. Contact Example Vendor sales at http://www.vendor.example");
		setURI(uri);
		readConfigFile();
	}
	
/**
 * Builds all per-DTS state from the configuration file. Every checked failure along the way,
 * including class lookup, reflection, DTS discovery and validation, is rethrown as
 * TransformConfigurationFileException, so the constructor never returns a half-configured
 * processor.
 */
private void readConfigFile() throws  TransformConfigurationFileException {
	Processor p=XMLTools.newProcessor(true);
	
	// The context class loader is tried first so the schema resource can come from the
	// application's classpath. The system loader is used when the thread has none.
	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if(classLoader==null)
    	classLoader= ClassLoader.getSystemClassLoader();
    
    InputStream is= classLoader.getResourceAsStream(transformerSchemaFileName);
    if(is==null){
    	System.err.println("WARNING! the schema for "+ transformerSchemaFileName+ " couldn't be found as a resource. The official URL will be used instead" );
    	try {
    		is=URI.create(transformerSchemaURI).toURL().openStream();
		} catch (MalformedURLException ex) {
			throw new TransformConfigurationFileException("MalformedURLException is", ex);
		}catch (IOException ex) {
			throw new TransformConfigurationFileException("IOException is", ex);
		}
    }
    
    Source ssSchema= new StreamSource(is);
    // Giving the schema its official system id lets relative references inside it resolve against
    // that location, even when the bytes were read from the classpath.
    ssSchema.setSystemId(transformerSchemaURI);
	try {
		p.getSchemaManager().load(ssSchema);
    } catch (SaxonApiException ex) {
		throw new TransformConfigurationFileException("Schema error in transformer.xsd", ex);
	}finally{
		XMLTools.closeSource(ssSchema);
	}

	SchemaValidator schemaVal = p.getSchemaManager().newSchemaValidator();
	// Strict validation: the configuration document must conform to the loaded schema, or the
	// build below fails with a SaxonApiException.
	schemaVal.setLax(false);

	try {
		StreamSource sInstance= new StreamSource(uriOfConfigFile.toURL().openStream());
		sInstance.setSystemId(uriOfConfigFile.toURL().toExternalForm());
		XdmNode xdm;
		try{
			xdm=XMLTools.newDocumentBuilder(p, TreeModel.TINY_TREE, schemaVal).build(sInstance);
		}finally{
			XMLTools.closeSource(sInstance);
		}
		NodeInfo ni=xdm.getUnderlyingNode();
		if(ni instanceof DocumentImpl)
			XMLTools.removeLineNumbering((DocumentImpl)ni);
		
		XPathCompiler xPathCompiler =p.newXPathCompiler();
		// The resolver maps the trans prefix used in the expressions below to the transformer
		// namespace.
		xPathCompiler.importSchemaNamespace(TransformNamespaceContext.transformerNs);
		((IndependentContext)xPathCompiler.getUnderlyingStaticContext()).setNamespaceResolver(new TransformNamespaceContext());
		
		XPathSelector xpathDTS=xPathCompiler.compile("/trans:xbrlTransformation/trans:dts").load();
		// Each trans:file entry is resolved against its own base URI, so relative DTS paths are
		// taken relative to the configuration file's location.
		XPathSelector xpathAddDTS=xPathCompiler.compile("for $i in trans:file return resolve-uri($i,base-uri($i))").load();
		XPathSelector xpathUseXDT=xPathCompiler.compile("trans:dimensional").load();
		XPathSelector xpathFT=xPathCompiler.compile("trans:transformer").load();
		XPathSelector xpathClass=xPathCompiler.compile("@class").load();
		// When @configFile is absent, resolve-uri returns the empty sequence and evaluateSingle
		// yields null, which both callers below treat as having no config file.
		XPathSelector xpathConfigFile=xPathCompiler.compile("resolve-uri(@configFile,base-uri(.))").load();
		XPathSelector xpathResult=xPathCompiler.compile("trans:result").load();
		XPathSelector xpathResultInstance=xPathCompiler.compile("trans:resultInstances").load();
	
		xpathDTS.setContextItem(xdm);
	
	
	
		XdmValue dtss=xpathDTS.evaluate();
		// Hashtable iteration does not follow insertion order, so dtsOrder keeps the order of the
		// config file and is iterated when choosing a DTS.
		htMap=new Hashtable<DTSContainer,ClsTransformPack>(dtss.size());
		
		XdmSequenceIterator itDTSs=dtss.iterator();
		while(itDTSs.hasNext()){
			XdmNode nDTS=(XdmNode)itDTSs.next();
			xpathAddDTS.setContextItem(nDTS);
			XdmValue xdvDTS=xpathAddDTS.evaluate();
			DTSContainer dc=DTSContainer.newEmptyContainer();
			URI[] arrFiles=new URI[xdvDTS.size()];
			
			int i=0;
			for(XdmItem xi : xdvDTS){
				arrFiles[i]=new URI(xi.getStringValue());
				i++;
			}
			// All files of one trans:dts element are loaded together as a single DTS, and
			// discovery problems surface as DTSDiscoveryException.
			dc.load(arrFiles);
			
	    	ClsTransformPack pack=new ClsTransformPack();
	    	
	    	xpathUseXDT.setContextItem(nDTS);
	    	XdmValue xdvUseXDT=xpathUseXDT.evaluate();
	    	// Only the presence of a trans:dimensional child matters. When it is present, the pack
	    	// gets a dimensional infoset consumer built over this DTS; otherwise xdt stays null.
	    	if(xdvUseXDT!=null && xdvUseXDT.size()>0){
	    		XDTProcessor xdt=XDTProcessor.create(dc);
	    		pack.xdt=new XDTInfosetConsumer(xdt);
	    	}
	    	
		
			
			
			
			xpathFT.setContextItem(nDTS);
			XdmValue xdvFt=xpathFT.evaluate();
			pack.vTrans=new Vector<XBRLFactHandlerInterface>(xdvFt.size());
			
			XdmSequenceIterator itFt=xdvFt.iterator();
			while(itFt.hasNext()){
				XdmNode nFt=(XdmNode)itFt.next();
				
				xpathClass.setContextItem(nFt);
				
				
				String className=xpathClass.evaluateSingle().getStringValue();
				xpathConfigFile.setContextItem(nFt);
				XdmItem xdiConfigFile=xpathConfigFile.evaluateSingle();
				String strConfigFile=null;
				if(xdiConfigFile!=null)
					strConfigFile=xdiConfigFile.getStringValue();
				
				
				// The class must be an XBRLFactHandler with a public constructor that takes a
				// DTSContainer. The config file is set before init, so init already sees it.
				XBRLFactHandler xft=(XBRLFactHandler)Class.forName(className).getConstructor(new Class[]{DTSContainer.class}).newInstance(new Object[]{dc});
				if(strConfigFile!=null)
					xft.setConfigFile(new URI(strConfigFile));
				
				xft.init();
				// Handlers are kept in document order, which is the order in which they receive
				// events during transform.
				pack.vTrans.add(xft);
			}
		
			xpathResult.setContextItem(nDTS);
			// Only the first trans:result element is used. Its class is resolved here, and the
			// instances are created in the loop below.
			XdmNode nResult=(XdmNode)xpathResult.evaluateSingle();
			
			xpathClass.setContextItem(nResult);
			String className=xpathClass.evaluateSingle().getStringValue();
			xpathConfigFile.setContextItem(nResult);
			XdmItem xdiConfigFile=xpathConfigFile.evaluateSingle();
			String strConfigFile=null;
			if(xdiConfigFile!=null)
				strConfigFile=xdiConfigFile.getStringValue();
			 
			// The report handler gets a config file only when the resolved value is present and
			// non-empty.
			if(strConfigFile!=null && !"".equals(strConfigFile))
				pack.handlerConfigFile=new URI(strConfigFile);
			
			
			pack.handlerConstructor=(Constructor<XBRLReportHandlerInterface>)Class.forName(className).getConstructor(new Class[]{TransformProcessor.class});
	  
			
			xpathResultInstance.setContextItem(nDTS);
			// trans:resultInstances gives the initial pool size. The loop runs while the counter
			// is below it, so 3 creates three handlers and 2.5 also creates three (for 0, 1 and
			// 2).
			Double dIns=new Double(xpathResultInstance.evaluateSingle().getStringValue());
			
			// pre-fill the pool of report handlers
			for(int i1=0;i1<dIns;i1++){
			
				XBRLReportHandlerInterface xlt=pack.handlerConstructor.newInstance(pack.paramsHandlerConstructor);
  
				if(pack.handlerConfigFile!=null)
					xlt.setConfigFile(pack.handlerConfigFile);
			
				xlt.init();
				pack.resultPool.add(xlt);
				// Handlers created in advance start out free.
				pack.availableStatus.put(xlt, true);
			}
			
			htMap.put(dc, pack);
			dtsOrder.add(dc);
		}
	
	
	} catch (ClassNotFoundException ex) {
		throw new TransformConfigurationFileException("Data source class is not in the classpath or is not found", ex);
	} catch (InstantiationException ex) {
		throw new TransformConfigurationFileException("Data source class cannot be instantiated", ex);
	} catch (IllegalAccessException ex) {
		throw new TransformConfigurationFileException("Data source class cannot be instantiated", ex);
	} catch (URISyntaxException ex) {
		throw new TransformConfigurationFileException("URI Syntax Exception", ex);
	} catch (DTSDiscoveryException ex) {
		throw new TransformConfigurationFileException("The DTS contains XBRL errors", ex);
	} catch (MalformedURLException ex) {
		throw new TransformConfigurationFileException("URL Syntax Exception", ex);
	} catch (IOException ex) {
		throw new TransformConfigurationFileException("IOException reading the configuration file", ex);
	} catch (SecurityException ex) {
		throw new TransformConfigurationFileException("SecurityException reading the configuration file of the Fact handler", ex);
	} catch (NoSuchMethodException ex) {
		throw new TransformConfigurationFileException("NoSuchMethodException reading the configuration file of the Fact handler", ex);
	} catch (IllegalArgumentException ex) {
		throw new TransformConfigurationFileException("IllegalArgumentException reading the configuration file of the Fact handler", ex);
	} catch (InvocationTargetException ex) {
		throw new TransformConfigurationFileException("InvocationTargetException reading the configuration file of the Fact handler", ex);
	} catch (DataTargetConfigurationFileException ex) {
		throw new TransformConfigurationFileException("DataTargetConfigurationFileException reading the configuration file of the Fact handler", ex);
	} catch (XBRLValidationException ex) {
		throw new TransformConfigurationFileException("XBRLValidationException reading the configuration file of the Fact handler", ex);
	} catch (SaxonApiException ex) {
		throw new TransformConfigurationFileException("SaxonApiException reading the configuration file of the Fact handler", ex);
	} catch (LicenseVerificationException ex) {
		throw new TransformConfigurationFileException("LicenseVerificationException reading the configuration file of the Fact handler", ex);
	}
 
}
	
	/**
	 * Synchronized so that two threads cannot claim the same free handler. The method returns the
	 * first free handler found in availableStatus, in Hashtable order rather than creation order,
	 * and marks it busy. When all handlers are busy it builds, configures and initializes a new
	 * one and adds it to the pool already marked busy, so the pool grows to the highest concurrent
	 * demand.
	 */
	private synchronized XBRLReportHandlerInterface getFromPool(DTSContainer dc) throws TransformerException{
		
		ClsTransformPack pack=htMap.get(dc);
		XBRLReportHandlerInterface  xlt=null;
		Iterator<XBRLReportHandlerInterface> itXRHI=pack.availableStatus.keySet().iterator();
		while(itXRHI.hasNext()){
			xlt=itXRHI.next();
			
			if(pack.availableStatus.get(xlt)){
				pack.availableStatus.put(xlt, false);
				return xlt;
			}else
				xlt=null;
		}
		
		
		try {
			xlt=pack.handlerConstructor.newInstance(pack.paramsHandlerConstructor);
		
			if(pack.handlerConfigFile!=null)
				xlt.setConfigFile(pack.handlerConfigFile);
			
			xlt.init();
			
			
			pack.resultPool.add(xlt);
			pack.availableStatus.put(xlt, false);
			return xlt;
		} catch (IllegalArgumentException ex) {
			throw new TransformerException("IllegalArgumentException", ex);
			
		} catch (InstantiationException ex) {
			throw new TransformerException("InstantiationException", ex);
		} catch (IllegalAccessException ex) {
			throw new TransformerException("IllegalAccessException", ex);
		} catch (InvocationTargetException ex) {
			throw new TransformerException("InvocationTargetException", ex);
		} catch (DataTargetConfigurationFileException ex) {
			throw new TransformerException("DataTargetConfigurationFileException", ex);
		}
		
	}
	
	
	/**
	 * Marks the handler free again so getFromPool can hand it out. The handler stays in the pool,
	 * and nothing here resets it.
	 */
	private void freeHandler(DTSContainer dc,XBRLReportHandlerInterface xrhi){
		ClsTransformPack ctp=htMap.get(dc);
		ctp.availableStatus.put(xrhi, true);
	}
	
	/**
	 * Returns null when the DTS was configured without a trans:dimensional element.
	 */
	public XDTInfosetConsumer getXDTInfosetConsumer(DTSContainer dc){
		ClsTransformPack pack=htMap.get(dc);
		return pack.xdt;
	}

	/**
	 * The stored URI is later opened by readConfigFile and serves as the base for the config
	 * file's relative paths.
	 */
	public void setURI(URI uri) {
		uriOfConfigFile=URITools.makeAbsolute(null, uri);
	}

	public void clearParameters() {
		parameters.clear();
	}

	public ErrorListener getErrorListener() {
		return errorlistener;
	}

	public Properties getOutputProperties() {
		return properties;
	}

	public String getOutputProperty(String key)
			throws IllegalArgumentException {
		return properties.getProperty(key);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public URIResolver getURIResolver() {
		return uriresolver;
	}

	public void setErrorListener(ErrorListener listener)
			throws IllegalArgumentException {
		errorlistener=listener;
	}

	/**
	 * Stores the caller's Properties object by reference, so later setOutputProperty calls write
	 * into it and getOutputProperties returns that same object.
	 */
	public void setOutputProperties(Properties properties1) {
		properties=properties1;
	}

	public void setOutputProperty(String name, String value)
			throws IllegalArgumentException {
		properties.put(name, value);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void setURIResolver(URIResolver resolver) {
		uriresolver=resolver;
	}
	
	/**
	 * Returns true as soon as one configured DTS, tried in configuration order, recognises the
	 * source at the given verify level. Returns false when none does, including when no DTS is
	 * configured.
	 */
	public boolean isTransformable(Source inputSource, int verifyLevel){
		
		Iterator<DTSContainer> itDC=dtsOrder.iterator();
		while(itDC.hasNext()){
			//because the stream seems to be consumed when run isInstanceOfThisDTS,
			//it is reset before each attempt so it can be reused
			//after failing to find a DTS.
			if(inputSource instanceof SAXSource){
				InputSource is=((SAXSource)inputSource).getInputSource();
				InputStream isInstance=is.getByteStream();
				// Only streams backed by a byte array are rewound; other streams are passed on as
				// they are.
				if(isInstance instanceof ByteArrayInputStream)
					((ByteArrayInputStream)(isInstance)).reset();
			}
			if(inputSource instanceof StreamSource){
				InputStream isInstance=((StreamSource)inputSource).getInputStream();
				if(isInstance instanceof ByteArrayInputStream)
					((ByteArrayInputStream)(isInstance)).reset();
			}
			DTSContainer dc=itDC.next();
			XBRLInstance xi =dc.isInstanceOfThisDTS(inputSource,verifyLevel);
			if(xi!=null)
				return true;
			
		}
		return false;
	}
	
	
	public void transform(Source xmlSource, Result outputTarget)
			throws TransformerException{
		
		// The instance is parsed once into a tree, so each DTS probe below reads from
		// xdm.asSource() instead of consuming the original source again.
		Processor p=XMLTools.newProcessor(false);
		XdmNode xdm=null;
		try {
			xdm = XMLTools.newDocumentBuilder(p, TreeModel.TINY_TREE, null).build(xmlSource);
			NodeInfo ni1=xdm.getUnderlyingNode();
			if(ni1 instanceof DocumentImpl)
				XMLTools.removeLineNumbering((DocumentImpl)ni1);
		} catch (SaxonApiException ex) {
			throw new TransformerException("SaxonApiException is ", ex);
		}
		
		// Copies the source's system id onto the tree so that the tree reports the document's
		// location, which the error message below uses.
		xdm.getUnderlyingNode().setSystemId(xmlSource.getSystemId());
		
		
		XBRLInstance xi=null;
		
		DTSContainer dc=null;
		Iterator<DTSContainer> itDC=dtsOrder.iterator();
		while(itDC.hasNext() && dc==null){
			DTSContainer dcTmp=itDC.next();
			// Uses a fixed verify level of 10, unlike isTransformable, which takes the level as a
			// parameter. The loop stops at the first DTS that returns an instance.
			xi =dcTmp.isInstanceOfThisDTS(xdm.asSource(), 10);
			if(xi!=null)
				dc=dcTmp;
		}
		if(dc==null || xi==null)
			throw new TransformerException("A DTS cannot be found for the instance document " +xdm.getUnderlyingNode().getSystemId());
			
		// The borrowed handler is returned to the pool by the finally block below on every exit
		// from the try, whether normal or by exception.
		XBRLReportHandlerInterface xlt=getFromPool(dc);
		try {

			 
			// Event order: fact handlers get startOfDocument before the report handler does, and
			// contexts also go to the fact handlers first. Every fact then goes to each fact
			// handler in turn, and endOfDocument reaches the fact handlers before the report
			// handler. The report handler gets no processFact calls here.
			XBRLTransformationResult xtrResult=xlt.createNewResult(dc);
		
					Vector<XBRLFactHandlerInterface> vTrans= htMap.get(dc).vTrans;
				
	
					Iterator<XBRLFactHandlerInterface> itTrans=vTrans.iterator();
				
					while(itTrans.hasNext()){
						XBRLFactHandlerInterface xfr=itTrans.next();
						xfr .startOfDocument(xi);
					}
				
					xlt.startOfDocument(xi);
					itTrans=vTrans.iterator();
					
					while(itTrans.hasNext()){
						XBRLFactHandlerInterface xfr=itTrans.next();
						xfr .processContexts(xi.getInstanceRootNode().getContexts());
					}
					
					xlt.processContexts(xi.getInstanceRootNode().getContexts());
					Iterator<XBRLFact> it=xi.getInstanceRootNode().iterator();
					XBRLFact xf=null;
					while(it.hasNext()){
					
						xf=it.next();
					
						itTrans=vTrans.iterator();
					
						while(itTrans.hasNext()){
							XBRLFactHandlerInterface xfr=itTrans.next();
							xfr.processFact(xf);
						}
					
					}
					
					itTrans=vTrans.iterator();
					
					while(itTrans.hasNext()){
						XBRLFactHandlerInterface xfr=itTrans.next();
						xfr.endOfDocument();
						
					}
					
					xlt.endOfDocument();
				// The result created at the start is delivered only after every handler has
				// received endOfDocument.
				xtrResult.sendToResult(dc,outputTarget);	
			
		} catch (XPathException ex) {
			throw new TransformerException("XPathException",ex);
		} catch (FactHandlerException ex) {
			throw new TransformerException("FactHandlerException",ex);
		}finally{
			freeHandler(dc,xlt);
			
		}
	
	}
	
	
	
	/**
	 * Returns the pack's own vector, so any change the caller makes affects later transforms of
	 * this DTS.
	 */
	public Vector<XBRLFactHandlerInterface> getFactHandlers(DTSContainer dc){
		ClsTransformPack pack=htMap.get(dc);
		return pack.vTrans;
	}
	
	
}
