/*
 * Gathers XQuery function libraries into one FunctionLibraryList that the formula processor
 * registers with the Saxon configuration at compile time. Libraries come from modules read by URL,
 * inline XQuery text, or a ready FunctionLibrary, and each is appended in call order. Namespaces
 * are kept in a separate list seeded with five XLink, linkbase, instance and XML Schema
 * namespaces.
 */
package com.elbeno.xbrl.formula;

import java.net.URL;
import java.util.Vector;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Appends function librarys for each xquery functions module found in dts (import-module elmements)
 */
public class FlFunctionsResolver {

    private FunctionLibraryList fll = new FunctionLibraryList();
    /** logging */
    public Logger logger = LogManager.getLogger("com.elbeno.xbrl.formula");
    

    private Vector<String> vNamespaces = new Vector<String>();

    private Processor conf = null;

    /**
     * Instantiate with a Saxon Processor object
     */
    public FlFunctionsResolver(Processor conf) {
	this.conf = conf;

	addNamespace("http://www.xbrl.org/2003/XLink");
	addNamespace("http://www.w3.org/1999/xlink");
	addNamespace("http://www.xbrl.org/2003/linkbase");
	addNamespace("http://www.xbrl.org/2003/instance");
	addNamespace("http://www.w3.org/2001/XMLSchema");
    }

    /**
     * Add namespace to the list of known namespaces
     * 
     * @param namespace
     * @return true when the namespace was added
     */
    public boolean addNamespace(String namespace) {
	// Vector.add always returns true, so duplicates are kept.
	return vNamespaces.add(namespace);
    }

    public void loadModule(String namespace, URL url) {
	FlBridgeXQToFunctionLibrary libXQ = null;
	try {
	    // A Saxon failure while building the library becomes an unchecked exception naming the
	    // namespace.
	    libXQ = new FlBridgeXQToFunctionLibrary(this.conf, namespace, url);
	} catch (net.sf.saxon.s9api.SaxonApiException e) {
	    throw new RuntimeException("loading module " + namespace, e);
	}
	// Libraries are appended, so earlier ones come first in the list.
	this.fll.addFunctionLibrary(libXQ);
    }

    public void addInlineFunctions(String namespace, String strxsquery) {
	FlBridgeXQToFunctionLibrary libXQ = null;
	try {
	    // Same as loadModule but builds the library from XQuery source text instead of a URL.
	    libXQ = new FlBridgeXQToFunctionLibrary(this.conf, namespace, strxsquery);
	} catch (SaxonApiException e) {
	    throw new RuntimeException("loading module " + namespace, e);
	}
	this.fll.addFunctionLibrary(libXQ);
    }

    public FunctionLibraryList getFunctionsLibraryList() {
	return this.fll;
    }

    public void addLibrary(FunctionLibrary fLib) {
	this.fll.addFunctionLibrary(fLib);
    }

}
