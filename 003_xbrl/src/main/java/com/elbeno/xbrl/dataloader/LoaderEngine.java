package com.elbeno.xbrl.dataloader;

import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.mapper.MapEngine;
import com.elbeno.xbrl.mapper.Mapper;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.transform.TransformNamespaceContext;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the class that loads an instance according to a configuration file
 */
public class LoaderEngine {
	private static Logger log = LogManager.getLogger(LoaderEngine.class);
	private URI uriOfConfigFile = null;
	public static String loaderSchemaURI = "http://www.vendor.example/schemas/loader/loader-proc-2008.xsd";
	private Properties loaderProperties = null;
	private Hashtable<DTSContainer, ClsTransformPack> htMap = null; // Connection between DTS and loader config file
	private Vector<DTSContainer> dtsOrder = new Vector<DTSContainer>(); // DTSs in the order of the config file
	private Processor processor = null;

	/**
	 * Created on first use and shared by every DTS container this engine builds.
	 */
	public Processor getProcessor() {
		if (processor == null) {
			processor = XMLTools.newProcessor(true);
		}
		return processor;
	}

	public LoaderEngine(URI csvFile) throws LoaderConfigurationFileException, LicenseVerificationException {
		this(csvFile, 0, false, null);
	}

	/**
	 * Used by createLoaderFromMapper; no config file is read, so htMap stays null until set there.
	 */
	private LoaderEngine() throws LoaderConfigurationFileException, LicenseVerificationException {
		this(null, 0, false, null);
	}

	/**
	 * this method construct the LoaderEngine configuration file has the entry
	 * point to the engine and contains the value to and hash objects that will
	 * be used in more files.
	 * 
	 * @param uriOfConfigFile
	 *           overrides the URI of the configuration file (can be null)
	 * @param nExtraCopies
	 *           number of extra copies of loaders to load in the
	 *           hash
	 * @param bMasterTransformer
	 *           generate the master loader (that may be accessed with
	 *           <code>getMasterLoader</code>)
	 * @param loaderProperties
	 *           properties used to create the DTS containers (can be null)
	 * @throws LoaderConfigurationFileException
	 *            when the configuration file is corrupted
	 */
	public LoaderEngine(URI uriOfConfigFile, int nExtraCopies, boolean bMasterTransformer, Properties loaderProperties)
			throws LoaderConfigurationFileException, LicenseVerificationException {

		log.debug("Going to create LoaderEngine.");
		log.debug("LoaderEngine Configuration file is: " + (uriOfConfigFile == null ? "null" : uriOfConfigFile.toString()));

		// Check License
		log.debug("verifying the license provided");
		// The license is checked before any state is set, so a failed check leaves no partly built
		// engine.
		try {
			Platform.getVerifier().verifyFeature("MAP", "The supplied license does not support XBRL mapper,loader and transformer support. Contact Example Vendor S.L. sales at http://http://www.vendor.example");
		} catch (LicenseVerificationException t) {
			log.debug("LoaderEngine No license found or invalid license!");
			throw t;
		}

		this.loaderProperties = setPropertiesToDefaultIfNotSet(loaderProperties);
		if (uriOfConfigFile != null) {
			setURI(uriOfConfigFile);
			readConfigFile();
		}
		// Without a config file there are no DTSs, so there is nothing to prefill.
		if (htMap == null) {
			return;
		}
		///////Load extra Loader copies in the htLoaders table
		Vector<Loader> vImport = null;
		for (Map.Entry<DTSContainer, ClsTransformPack> me : htMap.entrySet()) {
			ClsTransformPack mp = me.getValue();
			DTSContainer dtsc = me.getKey();
			Loader loader;
			synchronized (me.getValue().htLoaders) {
				// All copies are taken before any is released. getLoader reuses an available
				// loader, so releasing each one straight away would hand back the same loader
				// every time and the pool would hold only one.
				vImport = new Vector<Loader>();
				for (int k = 0; k < nExtraCopies; k++) {
					vImport.add(getLoader(mp));
				}
				for (int k = 0; k < nExtraCopies; k++) {
					try {
						loader = vImport.get(k);
						// dtsc comes from htMap, so this lookup always finds its pack.
						releaseLoader(loader, dtsc);
					} catch (LoaderException efe) {
					}
				}
				if (bMasterTransformer)
					try {
						// Builds the master loader once so that later getMasterLoader calls return
						// it without creating it.
						loader = getMasterLoader(dtsc);
					} catch (LoaderException efe) {
					}
			}
		}
	}

	/**
	 * if the parameters are null it assigns the default values
	 * 
	 * @param loaderProperties
	 *           the loader Properties, if they are not set it assigns
	 *           empty properties.
	 * @return the loader Properties
	 */
	private static Properties setPropertiesToDefaultIfNotSet(Properties loaderProperties) {
		if (loaderProperties == null)
			loaderProperties = new Properties();

		return loaderProperties;
	}

	/**
	 * Returns an iterator to extract all the DTSContainers supported by this
	 * class
	 * 
	 * @return the iterator
	 */
	public Iterator<DTSContainer> getDTSs() {
		// Hashtable order is unspecified. Pass these same container objects to getLoader, load and
		// releaseLoader.
		return htMap.keySet().iterator();
	}

	/**
	 * gets a loader for the dts, reusing an available one or creating a new one
	 * 
	 * @param dts
	 *           the DTS
	 * @return the loader
	 * @throws LoaderConfigurationFileException
	 */
	public Loader getLoader(DTSContainer dts) throws LoaderConfigurationFileException {
		ClsTransformPack tp = htMap.get(dts);
		if (tp == null) {
			throw new LoaderConfigurationFileException("No loader found for the DTS definition");
		}
		return getLoader(tp);
	}

	/**
	 * get the master loader created out of the loader configuration file of
	 * the DTSContainer <code>dts</code>
	 * 
	 * @param dts
	 * @return the loader
	 * @throws LoaderException
	 * @throws LoaderConfigurationFileException
	 */
	public Loader getMasterLoader(DTSContainer dts) throws LoaderException, LoaderConfigurationFileException {
		ClsTransformPack tp = htMap.get(dts);
		if (tp == null) {
			throw new LoaderException("No loader found for the DTS definition");
		}
		// Built on first request and kept per pack. It is not part of the pool, so it must not be
		// passed to releaseLoader.
		if (tp.masterLoader == null) {
			tp.masterLoader = new Loader(tp.confFile);
		}
		return tp.masterLoader;
	}

	/**
	 * marks the loader as available again for the DTSContainer
	 * 
	 * @param t
	 * @param dts
	 * @throws LoaderException
	 */
	public void releaseLoader(Loader t, DTSContainer dts) throws LoaderException {
		ClsTransformPack tp = htMap.get(dts);
		if (tp == null) {
			throw new LoaderException("No loader found for the DTS definition");
		}
		releaseLoader(t, tp);
	}

	
	/**
	 * this private method reads the configuration file:
	 * validates the loader file against its schema,
	 * loads the DTSs and builds the map of DTSs to loader configuration files
	 * @throws LoaderConfigurationFileException
	 */
	private void readConfigFile() throws LoaderConfigurationFileException {

		// A separate processor with strict validation is used here, so the shared processor from
		// getProcessor is not affected.
		Processor localProc = XMLTools.newProcessor(true); 
		// strict schema validation
		((EnterpriseConfiguration)localProc.getUnderlyingConfiguration()).setSchemaValidationMode(Validation.STRICT);
		XdmNode loaderFile = null;
		// Threads may have no context class loader; the system loader is the fallback.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null)
			classLoader = ClassLoader.getSystemClassLoader();

		// The classpath copy is preferred; the network location is only used when the resource is
		// absent.
		InputStream lis = classLoader.getResourceAsStream("loader-proc-2008.xsd");
		if (lis == null) // schema not available as a resource
		{
			System.err.println("WARNING! the schema for loader-proc-2008.xsd couldn't be found as a resource. The official URL will be used instead");
			try {
				lis = URI.create(loaderSchemaURI).toURL().openStream();
			} catch (MalformedURLException mfe) {
				throw new LoaderConfigurationFileException("MalformedURLException is", mfe);
			} catch (IOException io) {
				throw new LoaderConfigurationFileException("IOException is", io);
			}
		}
		Source lisReadyToUse = new StreamSource(lis);
		// Gives the loaded schema the same identity as the schemaLocation that writeConfigFile
		// puts in generated files.
		lisReadyToUse.setSystemId(loaderSchemaURI);
		try {
			localProc.getSchemaManager().load(lisReadyToUse);
		} catch (SaxonApiException saxe) {
			throw new LoaderConfigurationFileException("Schema error in loader-proc-2008.xsd", saxe);
		} finally {
			XMLTools.closeSource(lisReadyToUse);
		}
		
		try {

			StreamSource readyToUse = new StreamSource(uriOfConfigFile.toURL().openStream());
			// The system id sets the base URI that base-uri() uses below, so relative file and
			// configFile values resolve against the config file's location.
			readyToUse.setSystemId(uriOfConfigFile.toURL().toExternalForm());
			DocumentBuilder db = XMLTools.newDocumentBuilder(localProc, TreeModel.TINY_TREE, null);

			try {
				loaderFile = db.build(readyToUse);
			} finally {
				XMLTools.closeSource(readyToUse);
			}

			NodeInfo ni = loaderFile.getUnderlyingNode();
			if (ni instanceof DocumentImpl) {
				XMLTools.removeLineNumbering((DocumentImpl) ni);		
			}
			
			XPathCompiler xpc = localProc.newXPathCompiler();
			xpc.setSchemaAware(true);
			((IndependentContext)xpc.getUnderlyingStaticContext()).setNamespaceResolver(new TransformNamespaceContext());			
			XPathSelector dtsSplit = xpc.compile("/loader:loader/loader:dts").load();
			// Each file is resolved against its own base URI. For example, "a.xsd" in a config at
			// file:/c/loader.xml becomes file:/c/a.xsd.
			XPathSelector uriSplit = xpc.compile("for $i in loader:file return resolve-uri($i,base-uri($i))").load();
			XPathSelector configFileSplit = xpc.compile("loader:transformer/resolve-uri(@configFile,base-uri(.))").load();
			
			dtsSplit.setContextItem(loaderFile);
			XdmValue list = dtsSplit.evaluate();
			// Sized to the number of dts elements; each one becomes one entry.
			htMap = new Hashtable<DTSContainer, ClsTransformPack>(list.size());

			XdmValue urisNodeSet;
			XdmSequenceIterator itr = list.iterator();
			while (itr.hasNext()) {
				XdmNode dtsNode = (XdmNode) itr.next();
				uriSplit.setContextItem(dtsNode);
				urisNodeSet = uriSplit.evaluate();

				// Each dts element gets its own container, and that container is the map key.
				DTSContainer dtsc = DTSContainer.newCompatibleContainer(this.getProcessor(), loaderProperties);
				URI[] uris = new URI[urisNodeSet.size()];
				int i = 0;
				XdmSequenceIterator itr2 = urisNodeSet.iterator();
				while (itr2.hasNext()) {
					uris[i] = new URI(itr2.next().getStringValue());
					i++;
				}
				// Any DTS error ends the read, and htMap keeps only the entries added before it.
				dtsc.load(uris);

				ClsTransformPack mp = new ClsTransformPack();
				configFileSplit.setContextItem(dtsNode);
				mp.confFile = new URI(configFileSplit.evaluateSingle().getStringValue());
				htMap.put(dtsc, mp);
				dtsOrder.add(dtsc);
			}
		} catch (URISyntaxException ue) {
			throw new LoaderConfigurationFileException("URI Syntax Exception", ue);
		} catch (DTSDiscoveryException dte) {
			throw new LoaderConfigurationFileException("The DTS contains XBRL errors", dte);
		} catch (MalformedURLException e) {
			throw new LoaderConfigurationFileException("URL Syntax Exception", e);
		} catch (IOException ioe) {
			throw new LoaderConfigurationFileException("IOException reading the configuration file", ioe);
		} catch (SecurityException se) {
			throw new LoaderConfigurationFileException("SecurityException reading the configuration file of the Fact handler", se);
		} catch (IllegalArgumentException ile) {
			throw new LoaderConfigurationFileException("IllegalArgumentException reading the configuration file of the Fact handler", ile);
		} catch (SaxonApiException ile) {
			throw new LoaderConfigurationFileException("SaxonApiException reading the configuration file of the Fact handler", ile);
		} catch (LicenseVerificationException lve) {
			throw new LoaderConfigurationFileException("LicenseVerificationException reading the configuration file of the Fact handler", lve);
		}
	}

	/**
	 * this method update the URI 
	 * @param uriOfConfigFile
	 */
	public void setURI(URI uriOfConfigFile) {
		// Stored as absolute because writeConfigFile relativizes against it and builds a File from
		// it.
		this.uriOfConfigFile = URITools.makeAbsolute(null, uriOfConfigFile);
	}

	/**
	 * this method get a loader
	 * @param tp  ClsTransformPack
	 * @return loader
	 * @throws LoaderConfigurationFileException
	 */
	private Loader getLoader(ClsTransformPack tp) throws LoaderConfigurationFileException {
		// Returns any loader marked available, otherwise creates a new one. The pool therefore
		// grows to the peak number of concurrent users. Hashtable order decides which free loader
		// is reused.
		ClsLoaderAndStatus lb;
		synchronized (tp.htLoaders) {
			for (Iterator<Loader> it = tp.htLoaders.keySet().iterator(); it.hasNext();) {
				Loader loader = it.next();
				lb = tp.htLoaders.get(loader);
				if (lb.available) {
					lb.available = false;
					lb = tp.htLoaders.get(loader);
					return lb.loader;
				}
			}
			// A new loader is registered as busy; the caller must release it.
			lb = new ClsLoaderAndStatus();
			lb.available = false;
			lb.loader = new Loader(tp.confFile);
			tp.htLoaders.put(lb.loader, lb);
			return lb.loader;
		}
	}

	/**
	 * A null loader is ignored, so load's finally block works when getLoader failed. Only loaders
	 * handed out by getLoader for this pack are in htLoaders.
	 */
	private void releaseLoader(Loader loader, ClsTransformPack tp) {
		if (loader == null) {
			return;
		}
		synchronized (tp.htLoaders) {
			ClsLoaderAndStatus lb = tp.htLoaders.get(loader);
			lb.available = true;
		}
	}

	/**
	 * it calls the method load with a loaderContext
	 * @param xd the instance
	 * @param dts the container
	 * @return Object[]
	 * @throws LoaderException
	 */
	public Object[] load(XBRLInstance xd, DTSContainer dts) throws LoaderException {
		// Each call gets a new context, so extras never carry over between loads.
		return load(xd, dts, newLoaderContext());
	}

	/**
	 * this method loads the instance using a loader of the DTS
	 * @param xd
	 * @param dts
	 * @param lc
	 * @return object 
	 * @throws LoaderException
	 */
	public Object[] load(XBRLInstance xd, DTSContainer dts, LoaderContext lc) throws LoaderException {
		ClsTransformPack tp;
		Loader loader = null;
		if ((tp = htMap.get(dts)) == null) {
			throw new LoaderException("The parameter dts is not one of the DTS for which configuration files exists");
		}
		// The finally block returns the loader to the pool even when load throws.
		try {
			loader = getLoader(tp);
			return loader.load(xd, lc);
		} catch (LoaderConfigurationFileException e) {
			throw new LoaderException("Exception is", e);
		} finally {
			releaseLoader(loader, tp);
		}
	}
	
	/**
	 * @deprecated 
	 * @param source
	 * @return objt Object[]
	 * @throws LoaderException
	 */
	@Deprecated
	public Object[] load(Source source) throws LoaderException {
		return load(source, newLoaderContext());
	}
	
	/** 
	 * @param source
	 * @param lc LoaderContext
	 * @return obj Object[]
	 * @throws LoaderException
	 */
	public Object[] load(Source source, LoaderContext lc) throws LoaderException {
		// A new Configuration is used for each call, so parsing the source does not touch the
		// engine's processor.
		Configuration config = new Configuration();
		
		DocumentInfo di;
		try {
			di = config.buildDocument(source);
		} catch (XPathException xe) {
			throw new LoaderException("Building document, exception is:", xe);
		}
		// Copied so that DTS matching and the error message below see the source location.
		di.setSystemId(source.getSystemId());
		
		XBRLInstance xd = null;
		DTSContainer dts = null;
		
		// All containers are tried with 10 first; only when none matches are they tried again with
		// 20. The first match in the order of the config file wins.
		for (Iterator<DTSContainer> itr = dtsOrder.iterator(); itr.hasNext() && dts == null;) {
			DTSContainer dtsc = itr.next();
			xd = dtsc.isInstanceOfThisDTS(di, 10);
			if (xd != null) {
				dts = dtsc;
			}
		}

		if (dts == null) {
			for (Iterator<DTSContainer> itr = dtsOrder.iterator(); itr.hasNext() && dts == null;) {
				DTSContainer dtsc = itr.next();
				xd = dtsc.isInstanceOfThisDTS(di, 20);
				if (xd != null) {
					dts = dtsc;
				} 
			}
		}
	
		if (dts == null || xd == null) {
			throw new LoaderException("A DTS cannot be found for the instance document " + di.getSystemId());
		}
		return load(xd, dts, lc);
	}
	
	/**
	 * not implemented; does nothing
	 * @param inst
	 * @param loaderFile
	 * @param instFileURI
	 * @throws LoaderException
	 */
	public void migrateConfigFile(XBRLInstance inst, URI loaderFile, URI instFileURI) throws LoaderException {
	}
	
	/**
	 * creates a loader configuration and its master loader configuration
	 * out of a mapper configuration file
	 * @param mapperFile
	 * @param loaderFile
	 * @param loaderClassFile
	 * @param XLSMap
	 * @param defaultData
	 * @throws MapConfigurationFileException
	 */
	public static void createLoaderFromMapper(String mapperFile, String loaderFile, String loaderClassFile, String XLSMap,
			String defaultData) throws MapConfigurationFileException {
		try {
			// The mapper's DTS URLs become the single DTS of the new loader configuration.
			Mapper mapper = new MapEngine(new URI(mapperFile), 0, null, true).getMasterMapper();
			LoaderEngine le;
			le = new LoaderEngine();
			le.setURI(new URI(loaderFile));
			ArrayList<String> alURIs = new ArrayList<String>();
			String[] uris = mapper.getDtsURLs();
			for (String uri : uris) {
				// the mapper keeps the text of its map:file entries, relative to the mapping file
				alURIs.add(mapper.getUriOfConfigFile().resolve(uri).toString());
			}
			
			DTSContainer dtsc = DTSContainer.newCompatibleContainer(le.getProcessor(), null);
			URI[] urisRead = new URI[alURIs.size()];
			Iterator<String> itr2 = alURIs.iterator();
			// convert the collected strings into URIs
			int i = 0;
			while (itr2.hasNext()) {
				urisRead[i] = new URI(itr2.next());
				i++;
			}
			dtsc.load(urisRead);
			ClsTransformPack mp = new ClsTransformPack();
			mp.confFile = new URI(loaderClassFile);
			mp.masterLoader = Loader.createMasterLoader(loaderClassFile, XLSMap, defaultData, mapper);
			// The master loader's URI is made absolute so that its own writeConfigFile has an
			// absolute target.
			mp.masterLoader.setURI(URITools.makeAbsolute(null, mp.confFile));
			// The private constructor leaves htMap null.
			if (le.htMap == null)
				le.htMap = new Hashtable<DTSContainer, ClsTransformPack>();
			le.htMap.put(dtsc, mp);

			// Writes the loader config first, then the master loader's own config file referenced
			// from it.
			le.writeConfigFile(dtsc);
			mp.masterLoader.writeConfigFile(dtsc);

		} catch (LicenseVerificationException e) {
			throw new MapConfigurationFileException("LicenseVerificationException", e);
		} catch (URISyntaxException e) {
			throw new MapConfigurationFileException("URISyntaxException", e);
		} catch (LoaderConfigurationFileException e) {
			throw new MapConfigurationFileException("LoaderConfigurationFileException", e);
		} catch (LoaderException e) {
			throw new MapConfigurationFileException("LoaderException", e);
		} catch (DTSDiscoveryException e) {
			throw new MapConfigurationFileException("DTSDiscoveryException", e);
		}
	}

	/**
	 * this method writes the loader configuration file with the
	 * DTS files and loader configuration file of each registered DTS
	 * @param dtsc
	 * @throws LoaderException
	 */
	public void writeConfigFile(DTSContainer dtsc) throws LoaderException {
		XMLFragment launchFragment = new XMLFragment(dtsc, "loader", TransformNamespaceContext.loaderNs);
		launchFragment.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "xsi"), TransformNamespaceContext.loaderNs + " "
				+ loaderSchemaURI);
		XMLDocumentImpl untDoc = new XMLDocumentImpl(launchFragment);

		// Each registered container gets its own dts element holding its files and transformer.
		URI remAbs;
		if (htMap != null) {
			for (Map.Entry<DTSContainer, ClsTransformPack> me : htMap.entrySet()) {
				DTSContainer dtscPack = me.getKey();
				XMLFragment nodeDTS = new XMLFragment(dtsc, "dts", TransformNamespaceContext.loaderNs);
				launchFragment.addChild(nodeDTS);
				// saving the file nodes
				URI[] dtsURIs = dtscPack.getRootURIs();
				for (URI uri : dtsURIs) {
					XMLFragment nodeFile = new XMLFragment(dtsc, "file", TransformNamespaceContext.loaderNs);
					remAbs = uri;
					nodeFile.setValue(remAbs.toString());
					nodeDTS.addChild(nodeFile);
				}
				
				XMLFragment nodeMapper = new XMLFragment(dtsc, "transformer", TransformNamespaceContext.loaderNs);
				remAbs = URITools.makeAbsolute(null, me.getValue().confFile);
				// Written relative to the config file, so resolve-uri in readConfigFile rebuilds
				// the absolute URI.
				nodeMapper.addAttribute("configFile", URITools.relativizeMore(uriOfConfigFile, remAbs).toString());
				nodeDTS.addChild(nodeMapper);
			}
		}

		try {
			XMLTools.saveDocumentFile(new File(URITools.makeAbsolute(null, uriOfConfigFile)), untDoc);
			return;
		} catch (IOException exIo) {
			throw new LoaderException("Cant save configuration file", exIo);
		}
	}
	
	public LoaderContext newLoaderContext() {
		return new LoaderContext(this);
	}
	
	/**
	 * holders for the loaders of a DTS and their availability
	 *
	 */
	private static class ClsLoaderAndStatus {
		private Loader loader = null;
		private boolean available = false;
	}

	/**
	 * htLoaders maps each pooled loader to its status. Its monitor guards every availability
	 * change.
	 */
	private static class ClsTransformPack {
		private URI confFile = null;
		private Loader masterLoader = null;
		private Hashtable<Loader, ClsLoaderAndStatus> htLoaders = new Hashtable<Loader, ClsLoaderAndStatus>();
	}
}
