/*
 * Loader that produces no output: facts are dropped, results are NullResult objects and
 * configuration calls do nothing. Its only state is a filter context. startOfDocument clears it,
 * processContexts fills it and endOfDocument clears it again, so filters must query
 * getFilterContext between those calls.
 */
package com.elbeno.xbrl.dataloader.target;

import com.elbeno.xbrl.dataloader.LoaderConfigurationFileException;
import com.elbeno.xbrl.dataloader.LoaderContext;
import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.dataloader.XBRLFilterContextImpl;
import com.elbeno.xbrl.dataloader.XBRLLoaderInterface;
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

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

public class NullDriver implements XBRLLoaderInterface {

	/**
	 * One context serves the driver's whole life; it is cleared per document rather than replaced,
	 * so getFilterContext always returns the same object.
	 */
	private XBRLFilterContextImpl filterContext = new XBRLFilterContextImpl();
	public NullDriver() {

	}

	@Override
	public XBRLTransformationResult createNewResult(DTSContainer dtsContainer) throws FactHandlerException {
		// A new result each call, though it holds no state.
		return new NullResult();
	}

	@Override
	public void endOfDocument() {
		// Clear the filter context
		filterContext.clear();
	}

	@Override
	public URI getConfigFile() {
		// Null driver has no config file
		return null;
	}

	@Override
	public void init() throws LoaderConfigurationFileException {
	}

	@Override
	public void processContexts(Iterator<XBRLContext> contextIterator) {
		// Contexts are recorded only for time-filter matching; nothing here reaches any output.
		filterContext.processContexts(contextIterator);

	}

	@Override
	public void processFact(String referenceName, XBRLFact xbrlFact) throws FactHandlerException {
		// Facts are discarded
	}

	@Override
	public void setConfigFile(URI uriConfigFile) {
		// Null driver has no config file
	}

	@Override
	public void startOfDocument(XBRLInstance xbrlInstance) throws FactHandlerException {
		// Restart context processing
		filterContext.clear();
	}

	@Override
	public XBRLFilterContext getFilterContext() {
		return filterContext;
	}
	
	@Override
	public void addMap(String mapType, Object resource, XBRLDataSource ds) {
		// Not required
	}

	@Override
	public void writeConfigFile(DTSContainer dtsContainer) throws LoaderException {
		// Not supported
	}

	@Override
	public void setLoaderContext(LoaderContext context) {

	}

	/**
	 * Result with no output: getResult gives null, which the Loader leaves out of its results, and
	 * sendToResult always throws TransformerException.
	 */
	private class NullResult implements XBRLTransformationResult {
		public NullResult() {
		}

		@Override
		public Object getResult() throws TransformerException {
			return null;
		}

		@Override
		public void sendToResult(DTSContainer dtsContainer, Result result) throws TransformerException {
			// Every attempt to send a null driver's result onward ends in this exception.
			throw new TransformerException("Nothing to be sent for null driver");
		}
		
	}

}
