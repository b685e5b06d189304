/*
 * Loads formula linkbases from a DTS, compiles their formulas, and runs them either to validate an
 * instance or to build new instances. loadBase reads each formula base once, registering XQuery
 * modules and inline functions with the shared FlFunctionsResolver, then collecting validation
 * formulas into one map and creation formulas into one map per instance resource. Any registration
 * clears the compiled flag. compile() then adds pending schemas and the function libraries to the
 * Saxon configuration and compiles every formula. formulaValidationStr and formulaInstanceCreation
 * both load and compile first, so callers need no earlier setup beyond construction.
 */
package com.elbeno.xbrl.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSchemaException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main formulas processor object. Handles formulaLinkbase dts, compiles and validates or creates new instances.
 */
public class FlFormulaProcessor implements XBRLPlugInProcessor {
    /**
     * Name reported by getName.
     */
    public static final String PROCESSORNAME = "RSXQUERYFormula";

    /**
     * Collects the XQuery function libraries; compile() registers its whole list with the Saxon
     * configuration.
     */
    private FlFunctionsResolver functionsResolver = null;
    /**
     * Namespace to schema location; each entry is read by compile() unless Saxon already has that
     * namespace.
     */
    private HashMap<String, URI> schemas = new HashMap<String, URI>();
    /**
     * Validation formulas keyed by their resource label, so a formula reached by several
     * relationships is created once and gains one message per relationship.
     */
    private HashMap<String, FlFormula> formulasIv = new HashMap<String, FlFormula>(); // values, key: label
    private HashMap<String, FlVariable> variables = new HashMap<String, FlVariable>(); // values, key: var QName
    /**
     * Same variables as the map above, keyed by the QName returned from getName for lookup by
     * searchVariable.
     */
    private HashMap<QName, FlVariable> variablesQ = new HashMap<QName, FlVariable>(); // values, key: var QName
    /**
     * One label-keyed map per instance-creation resource, in the order loadBase finds them; each
     * map yields one created instance.
     */
    private Vector<HashMap<String, FlFormula>> formulasIc = new Vector<HashMap<String, FlFormula>>();
    /**
     * Starts true so compile() does nothing until a schema, formula or variable is added.
     */
    private boolean compiled = true;
    private DTSContainer dts = null;
    /**
     * Bases already loaded, checked by loadBase so a base is never processed twice.
     */
    private Vector<DTSBase> bases = new Vector<DTSBase>();
    
    private XBRLInstance instance = null;

    /** logging */
    public Logger logger = LogManager.getLogger("com.elbeno.xbrl.formula");

    public FlFormulaProcessor(DTSContainer dts) throws LicenseVerificationException {
	// The feature check comes first, so no resolver or module is set up when it throws.
	Platform.getVerifier().verifyFeature("FP",
		"The supplied license does not support formula processing. Contact Acme Corp. sales at http://www.acme.example");

	this.dts = dts;
	functionsResolver = new FlFunctionsResolver(dts.getConfiguration());
	// load default XBRL functions as functions
	try {
	    // The default function module is read from a file resolved against the working directory.
	    functionsResolver.loadModule("http://www.xbrl.org/2005/function/instance", new File("xf-2006.xq").toURI()
		    .toURL());

	} catch (MalformedURLException e) {
	    throw new RuntimeException("Cannot create formula processor object");
	}

    }
    
    /**
     * Add schema to be loaded before compiling formulaLinkbase
     * 
     * @param namespace
     * @param uri
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for
     *         <tt>key</tt>. (A <tt>null</tt> return can also indicate that the map previously associated <tt>null</tt>
     *         with <tt>key</tt>.)
     */
    public URI addSchema(String namespace, URI uri) {
	// Marks the processor dirty so the next compile() reads this schema.
	compiled = false;
	return schemas.put(namespace, uri);
    }

    /**
     * Loads linkbase resources, formula resources, module resources and inline functions
     * 
     * @param base
     * @throws XBRLValidationException
     */
    public void loadBase(DTSBase base) throws XBRLValidationException {
	try {
	    // avoid the same base to be loaded twice
	    if (bases.contains(base))
		return;

	    bases.add(base);

	    // All loading is skipped unless the container finds a schema for the formula namespace.
	    if (getContainer().cacheSchemaByNamespace("http://xbrl.org/2007/formula").next() != null) {

		// load modules

		Iterator e = base.getVectorResources("/self::_rs__f:module");
		// Each module resource gives a namespace and a url resolved against the resource's base
		// URI, so a relative url is read next to the linkbase.
		while (e.hasNext()) {
		    XBRLResource r = (XBRLResource) e.next();
		    String namespace = r.getAttributeValue("", "namespace");
		    URI uri = new URI(r.getBaseURI()).resolve(r.getAttributeValue("", "url"));
		    try {
			functionsResolver.loadModule(namespace, uri.toURL());
		    } catch (MalformedURLException e1) {
			throw new RuntimeException("Internal error:", e1);
		    }
		}

		// load inline

		e = base.getVectorResources("/self::_rs__f:inline");
		while (e.hasNext()) {
		    XBRLResource r = (XBRLResource) e.next();
		    String namespace = r.getAttributeValue("", "namespace");
		    String strxquery = r.getStringValue();
		    functionsResolver.addInlineFunctions(namespace, strxquery);
		}

		// load explicit formulas

		Iterator<XBRLRelationship> si;

		// instance-validation
		XBRLArcroleType at = null;
		// When the arcrole type is not declared the list is empty, get(0) throws, and the arcrole
		// falls back to null.
		try {
		    at = (XBRLArcroleType) this.getContainer().getArcroleType(
			    "http://xbrl.org/int/formula/arcrole/instance-validation").get(0);
		} catch (IndexOutOfBoundsException ideError) {
		    at = null;
		}

		// The relationships are copied into a list first, so the walk over the base ends before
		// any formula is created.
		List<XBRLRelationship> xr = new ArrayList<XBRLRelationship>();
		for (si = base.getBaseSetRelationshipsIterator(at); si.hasNext();) {
		    xr.add(si.next());
		}
		for (XBRLRelationship aXR : xr) {
		    if (aXR.getFrom() instanceof XBRLResource) {
			try {
			    // Every validation formula goes into the one shared map, so the same label in
			    // several bases gives one formula.
			    searchOrCreateFormula(base, formulasIv, (XBRLResource) aXR.getFrom(), aXR);

			} catch (FlCompilationException e1) {
			    throw new XBRLValidationException(594,
				    FlCompilationException.class.getSimpleName(), e1);
			}
		    }
		}

		// load implicit formulas

		// instance-creation
		XBRLResource rFormula = null;
		for (e = base.getVectorResources("/self::_rs__f:instance"); e.hasNext();) {
		    boolean exit = false;
		    // A fresh map for each instance resource keeps the formulas of each created instance
		    // apart.
		    HashMap<String, FlFormula> llv = new HashMap<String, FlFormula>();
		    rFormula = (XBRLResource) e.next();
		    at = null;
		    try {
			at = (XBRLArcroleType) this.getContainer().getArcroleType(
				"http://xbrl.org/int/formula/arcrole/instance-creation").get(0);
		    } catch (IndexOutOfBoundsException ideError) {
			at = null;
		    }

		    // retry the walk when the relationships change while iterating
		    do {
			// A ConcurrentModificationException restarts the walk with the same map, so formulas
			// already created are found by label and not built again.
			exit = false;
			try {
			    for (si = rFormula.getToRelationships(at, base); si.hasNext();) {
				XBRLRelationship aXR = si.next();
				if (aXR.getFrom() instanceof XBRLResource) {
				    try {
					searchOrCreateFormula(base, llv, (XBRLResource) aXR.getFrom(), aXR);
				    } catch (FlCompilationException e1) {
					throw new XBRLValidationException(594,
						FlCompilationException.class.getSimpleName(), e1);
				    }
				}
			    }
			} catch (ConcurrentModificationException cme) {
			    exit = true;
			}
		    } while (exit);
		    // The map is stored even when empty, which still yields an empty created instance.
		    formulasIc.add(llv);
		}
	    }
	} catch (XPathExpressionException e1) {
	    // Both checked exceptions become validation errors with distinct codes (530 for XPath, 511
	    // for URI syntax).
	    throw new XBRLValidationException(530,
		    "Encapsulated exception is:", e1);
	} catch (URISyntaxException e1) {
	    throw new XBRLValidationException(511, "Encapsulated exception is:", e1);
	}
    }
    
    /**
     * Loads every formulaLink base role, stores the instance and compiles. Known bases are skipped
     * and a compiled processor returns early, so calling this on each evaluation costs little
     * after the first time.
     */
    private void compileFormulaLinkbases(XBRLInstance instance) throws FlCompilationException {
	try {

	    QName aR = new QName("http://xbrl.org/2007/formula", "formulaLink");

	    for (Iterator<XBRLRoleType> r = this.getContainer().getBaseRoles(aR); r.hasNext();) {
		this.loadBase(this.getContainer().getBase(aR, (XBRLRoleType) r.next()));
	    }

	    setInstance(instance);
	    compile();

	} catch (XBRLValidationException e) {
	    throw new FlCompilationException("Encapsulated Exception is XBRLValidationException", e);
	} catch (XPathException e) {
	    throw new FlCompilationException("Encapsulated Exception is XPathException", e);
	}

    }

    public DTSContainer getContainer() {
	return this.dts;
    }

    private FlFormula searchOrCreateFormula(DTSBase base, HashMap<String, FlFormula> formulas, XBRLResource rFormula,
	    XBRLRelationship aXR) throws FlCompilationException {
	// Lookup is by label inside the given map only, so the same label in two creation maps gives
	// two formulas.
	FlFormula f = (FlFormula) formulas.get(rFormula.getLabel());
	if (f == null) {
	    try {
		f = new FlFormula(rFormula, this);
	    } catch (XPathException e) {
		throw new FlCompilationException("XPathException", e);
	    }
	    formulas.put(rFormula.getLabel(), f);
	    compiled = false;
	}
	try {
	    // Each call with a resource target adds a message; an existing FlMessage is reused,
	    // otherwise the resource is wrapped.
	    if (aXR.getTo() instanceof XBRLResource) {
		FlMessage fMessage = null;
		if (aXR.getTo() instanceof FlMessage)
		    fMessage = (FlMessage) aXR.getTo();
		else
		    fMessage = new FlMessage((XBRLResource) aXR.getTo());
		f.addMessage(fMessage);
	    }
	} catch (XBRLSchemaException e) {
	    throw new FlCompilationException(e);
	}
	return f;
    }

    /**
     * Finds or builds the variable keyed by the variable QName read from the resource's document;
     * the first resource seen for a QName wins and later ones return it. A new variable clears the
     * compiled flag.
     */
    protected FlVariable searchOrCreateVariable(XBRLResource r) throws FlCompilationException {
	String variableQName = FlVariable.getVarQName(r.getDocument()).toString();

	FlVariable variable = (FlVariable) this.variables.get(variableQName);
	if (variable == null) {
	    try {
		variable = new FlVariable(r, this);
	    } catch (XPathException e) {
		throw new FlCompilationException("XPathException", e);
	    }
	    this.variables.put(variableQName, variable);
	    this.variablesQ.put(variable.getName(), variable);
	    this.compiled = false;
	}

	return variable;
    }

    /**
     * returns instance of variable QName or null
     * 
     * @param qn
     * @return the variable registered under that QName, or null
     */
    public FlVariable searchVariable(QName qn) {
	return this.variablesQ.get(qn);
    }

    /**
     * Compile schemas and formulas if not compiled yet
     * 
     * @throws FlCompilationException
     */
    private void compile() throws FlCompilationException {
	// The flag is set true only at the end, so if a step throws, the next call retries the whole
	// compilation.
	if (this.compiled)
	    return;
	logger.log(Level.TRACE, "Start compilation");

	Iterator<String> i;
	String namespace;
	// include schemas
	for (i = schemas.keySet().iterator(); i.hasNext();) {
	    namespace = i.next();

	    // Namespaces Saxon already knows are skipped, which keeps a repeated compile from adding
	    // the same schema again.
	    if (getContainer().getConfiguration().getUnderlyingConfiguration().isSchemaAvailable(namespace)) {
		continue;
	    }

	    URI uri = schemas.get(namespace);

	    URI fileURI = uri;
	    // A relative URI is taken as a file path against the working directory; for example
	    // "schemas/a.xsd" becomes a file under the current directory.
	    if (!uri.isAbsolute())
		fileURI = new File(uri.toString()).toURI();
	    File f =  new File(fileURI);
	    try {
		StreamSource source = new StreamSource(f);
		getContainer().getConfiguration().getUnderlyingConfiguration().addSchemaSource(source);
	    } catch (SchemaException e) {
		throw new FlCompilationException("adding schema:" + uri, e);
	    }
	}

	// functions
	getContainer().getConfiguration().getUnderlyingConfiguration().addExtensionBinders(this.functionsResolver.getFunctionsLibraryList());
	// formulas
	FlFormula f = null;
	// Validation formulas are compiled first, then every creation map in order.
	for (i = this.formulasIv.keySet().iterator(); i.hasNext();) {
	    f = (FlFormula) this.formulasIv.get(i.next());
	    f.compile();
	}

	Iterator<HashMap<String, FlFormula>> ic = this.formulasIc.iterator();
	HashMap<String, FlFormula> hm;
	Iterator<FlFormula> fi;
	while (ic.hasNext()) {
	    hm = ic.next();
	    for (fi = hm.values().iterator(); fi.hasNext();) {
		f = (FlFormula) fi.next();
		f.compile();
	    }
	}

	logger.log(Level.TRACE, "End of compilation");
	this.compiled = true;

    }

    public void setInstance(XBRLInstance instance) throws XPathException {
	this.instance = instance;
    }

    public Iterator<FlFormula> getFormulasInstanceValidationIterator() {
	return this.formulasIv.values().iterator();
    }

    public FlFunctionsResolver getFunctionsResolver() {
	return this.functionsResolver;
    }

    public XBRLInstance getInstance() {
	return this.instance;
    }

    /**
     * Builds one instance per instance-creation resource, in load order. Each formula's result
     * nodes are merged into that instance, and a runtime failure in one formula is recorded on the
     * container while the remaining formulas still run.
     */
    public XBRLInstance[] formulaInstanceCreation(XBRLInstance xbrlDoc) throws FlCompilationException,
	    DTSDiscoveryException {
	compileFormulaLinkbases(xbrlDoc);

	Iterator<HashMap<String, FlFormula>> ic = this.formulasIc.iterator();
	HashMap<String, FlFormula> hm;
	Iterator<FlFormula> fi;
	Vector<XBRLInstance> createdInstances = new Vector<XBRLInstance>();

	XBRLInstance createdInstance;
	while (ic.hasNext()) {
	    createdInstance = new XBRLInstance(xbrlDoc.getContainer());
	    // Created instances get an empty URI since they are not read from any location.
	    createdInstance.setURI(URI.create(""));
	    createdInstances.add(createdInstance);

	    hm = ic.next();
	    for (fi = hm.values().iterator(); fi.hasNext();) {
		FlFormula aFormula = (FlFormula) fi.next();
		try {
		    XdmSequenceIterator i = aFormula.evaluate().iterator();
		    while (i.hasNext()) {

			XdmItem it = i.next();

			// Atomic results are treated as runtime errors, which the catch below records.
			if (!(it instanceof XdmNode)) {
			    throw new FormulaRuntimeException("Unimplemented return type: "
				    + it.getClass().getCanonicalName());
			}

			// For a document node, take its xbrli:xbrl child element
			if (it instanceof DocumentInfo) {
			    // A document node is replaced by its xbrli:xbrl child element, found with a name
			    // test built from the node's own name pool.
			    NamePool np = ((NodeInfo) it).getConfiguration().getNamePool();
			    int idx = np.allocate("", "http://www.xbrl.org/2003/instance", "xbrl");
			    NameTest nt = new NameTest(Type.ELEMENT, idx, np);
			    it = (XdmNode) ((NodeInfo) it).iterateAxis(Axis.CHILD, nt).next();
			}

			createdInstance.merge(new XBRLInstance(createdInstance.getContainer(), (XdmNode) it, false));
		    }
		} catch (FormulaRuntimeException e) {
		    getContainer().addError(e);
		}
	    }
	    // Each instance is optimized once, after all its formulas are merged.
	    createdInstance.optimize(getContainer(), true, true);
	}

	return (XBRLInstance[]) createdInstances.toArray(new XBRLInstance[createdInstances.size()]);
    }

    /**
     * Evaluates every validation formula and flattens their messages into one array in iteration
     * order. A formula that fails is recorded on the container and skipped, and a null message
     * array adds nothing.
     */
    public String[] formulaValidationStr(XBRLInstance xbrlDoc) throws FlCompilationException, DTSDiscoveryException {

	Vector<String> validations = new Vector<String>();
	compileFormulaLinkbases(xbrlDoc);

	FlFormula aFormulaIv = null;
	Iterator<FlFormula> fi2 = this.getFormulasInstanceValidationIterator();
	while (fi2.hasNext()) {

	    aFormulaIv = fi2.next();
	    String[] messages = null;
	    try {

		messages = aFormulaIv.evaluateMessage(this);

	    } catch (FormulaRuntimeException e) {
		getContainer().addError(e);
		continue;
	    }
	    if (messages != null) {
		for (int i = 0; i < messages.length; i++) {
		    validations.add(messages[i]);

		}
	    }
	}

	// The array is sized up front so toArray fills it directly.
	String[] ret = new String[validations.size()];
	ret = (String[]) validations.toArray(ret);
	return ret;
    }

    @Override
    public XBRLValidationReport validate() {
	return null;
    }

    public String getDescription() {

	return "Acme XBRL - XQuery based formula processor 1.0";
    }

    public String getName() {

	return PROCESSORNAME;
    }

    

    @Override
    public void configure(Properties config) {
    }

    @Override
    public XBRLValidationReport validate(XBRLDocument doc) {
	return new XBRLValidationReport(doc.getContainer());
    }

    public boolean isHidden() {
	return true;
    }

    /**
     * Empties all maps and drops the container, resolver and instance references.
     */
    public void clear() {
	this.bases.clear();
	this.dts = null;
	this.formulasIc.clear();
	this.formulasIv.clear();
	this.functionsResolver = null;
	this.instance = null;
	this.schemas.clear();
	this.variables.clear();
	this.variablesQ.clear();
	
    }

}
