/*
 * Registers the RSTable processor on a DTS container and turns rstable resources into
 * RSTableAction and RSTableOpenFilter objects. It works from the nodes queued with addNode or,
 * when none are queued, walks every base set for the table-action and aspect-node-filter arcroles.
 * getTableAction runs this compilation lazily. The processor also supplies the rstable XPath
 * function library to XPath contexts. In compileAndEvaluate it publishes the instance and table
 * manager under evaluation so those functions can read them while an expression runs.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.definition.XBRLOpenDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;

public class RSTableProcessor implements XBRLCompilableProcessor {

	public final static String PROCESSORNAME = "RSTable";
	public static final String schemaURL = "http://www.reportingstandard.com/2017/RSTable.xsd";
	public static final String namespace = "http://www.reportingstandard.com/2017/RSTable";
	public static final String prefix = "rstable";

	public static final String tableActionArcrole_URI = "http://reportingstandard.com/arcrole/2017/table-action";

	public static final String aspectNodeFilterArcrole_URI = "http://reportingstandard.com/arcrole/2017/aspect-node-filter";

	private DTSContainer dts;
	/**
	 * Set at the start of compileResources, so getTableAction triggers compilation only until the
	 * first compileResources call.
	 */
	private boolean resourcesProcessed = false;
	/**
	 * Nodes queued by addNode; when non-null, compileResources handles only these and then resets
	 * the field to null.
	 */
	private LinkedList<NodeInfo> toCompileResources = null;
	/**
	 * Created lazily by getFunctionLibrary and dropped by clear.
	 */
	private RSTableFunctionLibrary fLibrary = null;
	/**
	 * Defaults to true and is only stored and read here, through setIgnoreErrors and
	 * isIgnoreErrors.
	 */
	private boolean bIgnoreErrors = true;
	
	/**
	 * Serializes compileAndEvaluate so the instance and table manager fields belong to one
	 * evaluation at a time.
	 */
	private Object LCK_TableFunctionEvaluation = new Object();
	/**
	 * formTableManager and instance are non-null only inside compileAndEvaluate, and the run-time
	 * helpers below read them.
	 */
	private RSTableManager formTableManager;
	private XBRLInstance instance;

	
	/**
	 * Private: callers go through create, which reuses a processor already registered on the
	 * container.
	 */
	private RSTableProcessor(DTSContainer dts) {
		this.dts = dts;
		dts.registerProcessor(PROCESSORNAME, this);
	}

	static public void registerProcessorStatic()
	{
	}
	
	@Override	
	public DTSContainer getContainer() {
		return dts;
	}

	@Override
	public XBRLValidationReport validate() {
		return null;
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument instance) {
		return null;
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	@Override
	public void configure(Properties proerties) {
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * Inserts RSTable right after every XBRL21Core entry in the comma-separated processors
	 * sequence and trims each entry. Example: "A, XBRL21Core ,B" becomes "A,XBRL21Core,RSTable,B".
	 * If XBRL21Core is absent, the list is rewritten trimmed but without RSTable. If the property
	 * is unset, p is returned untouched.
	 */
	public static Properties addProcessor(Properties p) {
		final String processorsPropName = "http://www.reportingstandard.com/properties/processors-sequence";
		final String coreProcessor = "XBRL21Core";
		String pr_names = p.getProperty(processorsPropName);
		if (pr_names == null) //no processors sequence configured
			return p;
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(pr_names, ",");
		while (st.hasMoreElements()) {
			if (sb.length() > 0)
				sb.append(",");
			String pr = st.nextToken().trim();
			sb.append(pr);
			if (pr.equals(coreProcessor)) {
				sb.append(",");
				sb.append(PROCESSORNAME);
			}
		}//while
		p.setProperty(processorsPropName, sb.toString());
		return p;
	}

	@Override
	public void clear() {
		fLibrary = null;
	}

	public XBRLArcroleType getTableActionArcrole() {
		XBRLTaxonomy rstableXSD = rsTableSchemaInDTS();
		if (rstableXSD != null)
			return rstableXSD.getArcroleTypeByURI(tableActionArcrole_URI);
		return null;
	}
	
	public XBRLArcroleType getAspectNodeFilterArcrole() {
		XBRLTaxonomy rstableXSD = rsTableSchemaInDTS();
		if (rstableXSD != null)
			return rstableXSD.getArcroleTypeByURI(aspectNodeFilterArcrole_URI);
		return null;
	}

	/**
	 * Looks up the RSTable schema by its fixed URL; null means the DTS does not include it.
	 */
	private XBRLTaxonomy rsTableSchemaInDTS() {
		return dts.getTaxonomyByURI(URI.create(schemaURL));
	}

	// ===================================================================================================================================
    // Compilation of RS table resources into RSTableAction and RSTableOpenFilter objects
    // ===================================================================================================================================
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLCompilableProcessor#compileResources()
	 */
	@SuppressWarnings("unchecked")
	@Override
    public XBRLValidationReport compileResources()
    {
		// Marked first, so the early returns below also count as processed.
		resourcesProcessed = true;

		if (dts == null) return null;
		XBRLTaxonomy rstableXSD = rsTableSchemaInDTS();
		if (rstableXSD == null) return null;
		
		XBRLArcroleType tableActionArcrole = getTableActionArcrole();

		// For queued nodes, only resources with the action or openFilter element name that are not
		// already of the typed class are converted.
		if (toCompileResources != null) {
			for (NodeInfo n: toCompileResources) {
				if (n instanceof XBRLResource)
				{
					XBRLResource r = (XBRLResource) n;
					if (RSTableAction.tableActionNode.equals(r.getNodeName()))
						if (!(r instanceof RSTableAction))
							RSTableAction.make(r);
		
					if (RSTableOpenFilter.tableOpenFilterNode.equals(r.getNodeName()))
						if (!(r instanceof RSTableOpenFilter))
							RSTableOpenFilter.make(r);
				}
			}
			toCompileResources = null;
		}
		else {
			// Targets are gathered into a list before make runs, so the relationship iterator is
			// finished before any resource is converted; the object make returns is not kept.
			for (QName baseT: GeneralIterable.<QName>asIterator(dts.getBaseTypes())) {
				for (XBRLRoleType baseR :  GeneralIterable.<XBRLRoleType>asIterator(dts.getBaseRoles(baseT))) {
					DTSBase baseSet = dts.getBase(baseT,baseR);
	
					List<XBRLResource> results = new LinkedList<XBRLResource>();
					DTSBaseSet bSet = baseSet.getBaseSet(tableActionArcrole);
					 
					for (Iterator<XBRLRelationship> iter = bSet.iterator(); iter.hasNext(); ) {
						XBRLRelationship r = iter.next();
						XMLFragment res = r.getTo();
						
						if (res instanceof XBRLResource)
							results.add((XBRLResource)res);
					}
					
					for (XBRLResource r:  results)
						RSTableAction.make(r);
					
				}
			}

			// Repeats the same pass for the aspect-node-filter arcrole, producing open filters.
			for (QName baseT: GeneralIterable.<QName>asIterator(dts.getBaseTypes())) {
				for (XBRLRoleType baseR :  GeneralIterable.<XBRLRoleType>asIterator(dts.getBaseRoles(baseT))) {
					DTSBase baseSet = dts.getBase(baseT,baseR);
	
					List<XBRLResource> results = new LinkedList<XBRLResource>();
					DTSBaseSet bSet = baseSet.getBaseSet(getAspectNodeFilterArcrole());
					 
					for (Iterator<XBRLRelationship> iter = bSet.iterator(); iter.hasNext(); ) {
						XBRLRelationship r = iter.next();
						XMLFragment res = r.getTo();
						
						if (res instanceof XBRLResource)
							results.add((XBRLResource)res);
					}
					
					for (XBRLResource r:  results)
						RSTableOpenFilter.make(r);
					
				}
			}

		}
		// Returns a fresh report on the DTS; the early returns above give null instead.
		return new XBRLValidationReport(dts);
	}

	@Override
	public void freeUnnecessary() throws LicenseVerificationException,
			XBRLValidationException {
	}

	/**
	 * Returns the processor already registered as RSTable on this container, or otherwise builds
	 * one, which registers itself in its constructor.
	 */
	public static RSTableProcessor create(DTSContainer dts) {
		RSTableProcessor proc = (RSTableProcessor) dts.getProcessor(PROCESSORNAME);
		if (proc != null) return proc;
		return new RSTableProcessor(dts);
	}

	public static String getDescriptionStatic()
	{
		return Messages.getString("RSTableProcessor.Description");
	}
	
	// ===================================================================================================================================
    // Work with table tableAction arcrole
    // ===================================================================================================================================
	public Collection<RSTableAction> getTableAction(XBRLTable table) 
	{
		// The first use triggers compilation so that relationship targets can be typed as
		// RSTableAction; targets of any other type are skipped.
		if (!resourcesProcessed) compileResources();

		Collection<RSTableAction> ret = new LinkedList<RSTableAction>();

		XBRLTaxonomy rstableXSD = rsTableSchemaInDTS();
		if (rstableXSD == null){ 
			return ret; 
		}
		// Follows only relationships leaving this table with the table-action arcrole, and the
		// result keeps their order.
		for (Iterator<XBRLRelationship> iter = table.getFromRelationships(rstableXSD.getArcroleTypeByURI(tableActionArcrole_URI)); iter.hasNext();)
		{
			XBRLRelationship r = iter.next();
			XMLFragment to = r.getTo();
			if (to instanceof RSTableAction)
				ret.add((RSTableAction)to);
		}

		return ret;
	}


	// ===================================================================================================================================
    // Add node to be processing in compilation 
    // ===================================================================================================================================
	public void addNode(NodeInfo n, Object tableManager) {
		// The queue is created on first use and consumed by the next compileResources call.
		if (toCompileResources == null)
			toCompileResources = new LinkedList<NodeInfo>();
		toCompileResources.add(n);
	}

	// ===================================================================================================================================
    // Check if ClosedAspectNode  
    // ===================================================================================================================================
	static public boolean isAspectNodeAsClosed(XBRLOpenDefinitionNode node) {
		// Returns false when the container has no RSTable processor, the schema lacks the arcrole,
		// the node has no such relationship, or the target is not an open filter. Only the first
		// relationship is examined, and an open filter without a close attribute counts as closed.
		RSTableProcessor prop = (RSTableProcessor) node.getContainer().getProcessor(RSTableProcessor.PROCESSORNAME);
		if (prop == null) return false;
		
		XBRLArcroleType arcroleType = prop.getAspectNodeFilterArcrole();
		if (arcroleType == null) return false;
		
		Iterator<XBRLRelationship> iter = node.getFromRelationships(arcroleType) ;
		
		if (iter.hasNext()) {
			XMLFragment to = iter.next().getTo();
			if (to instanceof RSTableOpenFilter)
				return ((RSTableOpenFilter)to).isClose();
		}
		return false;
	}
	
	// ===================================================================================================================================
    // Functions library support 
    // ===================================================================================================================================
	void setFunctionLibraryToXPathContext(IndependentContext ctx) {
		// Adds the rstable library at most once to an existing list. A context whose library is
		// not a FunctionLibraryList gets a new list that holds only the rstable library, so the
		// earlier library is not carried over.
		FunctionLibrary lib =ctx.getFunctionLibrary();
		if (lib instanceof FunctionLibraryList) {
			FunctionLibraryList libList = (FunctionLibraryList) lib;
			boolean hasOurFExists = libList.getLibraryList().stream().anyMatch(l -> l instanceof RSTableFunctionLibrary);
			if (hasOurFExists) return;
			libList.addFunctionLibrary(getFunctionLibrary());
		}
		else {
			FunctionLibraryList libList = new FunctionLibraryList();
			libList.addFunctionLibrary(getFunctionLibrary());
			ctx.setFunctionLibrary(libList);
		}
	}
	
	private RSTableFunctionLibrary getFunctionLibrary()
	{
		// One library per processor, shared until clear resets it.
		if (fLibrary == null)
			fLibrary = new RSTableFunctionLibrary(this);
		return fLibrary;
	}
	
	// ===================================================================================================================================
    // Run-time functions helpers
    // ===================================================================================================================================

	
	XBRLInstance getUnderEvaluationInstance() {
		// Non-null only while compileAndEvaluate runs under the lock.
		return instance;
	}

	RSTableManager getTableManager() {
		return formTableManager;
	}

	
	public void setIgnoreErrors(boolean ie) {
		this.bIgnoreErrors = ie;
	}
	
	public boolean isIgnoreErrors() {
		return this.bIgnoreErrors;
	}	
	
	
	/**
	 * Compiles and evaluates under the lock with the instance and table manager published, so
	 * rstable functions called by the expression can see them. The finally block clears both even
	 * when compile or evaluate throws SaxonApiException, and the exception still propagates.
	 * Function resolution depends on the compiler passed in, because this method adds no library.
	 */
	public XdmValue compileAndEvaluate(XPathCompiler compiler, String sExpression, RSTableManager tableManager, XBRLInstance unstance) throws SaxonApiException {
		XdmValue ret = null;
		synchronized (LCK_TableFunctionEvaluation) {
			this.instance = unstance;
			this.formTableManager = tableManager;
			try {
				XPathExecutable expCompiled = compiler.compile(sExpression);
				XPathSelector selector = expCompiled.load();
				ret = selector.evaluate();
			} finally {
				this.instance = null;
				this.formTableManager = null;
			}
		}
		return ret;
	}

	

}
