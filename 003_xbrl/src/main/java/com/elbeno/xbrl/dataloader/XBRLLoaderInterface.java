package com.elbeno.xbrl.dataloader;

import com.elbeno.xbrl.mapper.filters.XBRLFilterContext;
import com.elbeno.xbrl.mapper.source.XBRLDataSource;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.transform.XBRLTransformationResult;
import com.elbeno.xbrl.transform.target.FactHandlerException;

import java.net.URI;
import java.util.Iterator;

/**
 * Target of instance processing. Per its comments, startOfDocument runs before any context or fact
 * is handled, and endOfDocument closes the instance.
 */
public interface XBRLLoaderInterface {
	
	/**
	 * Set config file location
	 * @param uriConfigFile
	 */
	public void setConfigFile(URI uriConfigFile);
	
	/**
	 * Load a configuration file to prepare the loader
	 * @throws LoaderConfigurationFileException
	 */
	public void init() throws LoaderConfigurationFileException;
	
	/**
	 * Create a new transformation result for the given container
	 * @param dtsContainer
	 * @throws FactHandlerException 
	 */
	public XBRLTransformationResult createNewResult(DTSContainer dtsContainer) throws FactHandlerException;
	
	/** 
	 * Method is invoked before any fact handling takes place, and before any context or units are processed
	 * Can be used for implementer subclasses to clear their data structures
	 * @param xbrlInstance
	 * @throws FactHandlerException
	 */
	public void startOfDocument(XBRLInstance xbrlInstance) throws FactHandlerException;
	/**
	 * Receives the contexts of the current instance. getFilterContext exposes what was gathered
	 * here. NullDriver clears that data at both the start and end of a document, so there it is
	 * only valid in between.
	 */
	public void processContexts(Iterator<XBRLContext> contextIterator);

	/**
	 * This method is called for every singular XBRL fact
	 * @param referenceName
	 * @param xbrlFact
	 * @throws FactHandlerException 
	 */
	public void processFact(String referenceName, XBRLFact xbrlFact) throws FactHandlerException;
	
	/**
	 * End of instance document processing
	 * @throws FactHandlerException 
	 */
	public void endOfDocument() throws FactHandlerException;
	
	/**
	 * Return the configuration file for this loader instance
	 */
	URI getConfigFile();
	
	/**
	 * Return a context class for processing filters
	 */
	XBRLFilterContext getFilterContext();

	/**
	 * Add a map to this loader
	 * @param mapType
	 * @param resource
	 * @param ds
	 */
	public void addMap(String mapType, Object resource, XBRLDataSource ds);
	
	/**
	 * Write a config file out
	 * @throws LoaderException 
	 */
	public void writeConfigFile(DTSContainer dtsContainer) throws LoaderException;

	/**
	 * Set the loader context for this loader
	 * @param context
	 */
	public void setLoaderContext(LoaderContext context);
}
