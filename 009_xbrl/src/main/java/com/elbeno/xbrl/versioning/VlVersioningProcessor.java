/*
 * Holds a versioning report between two taxonomy sets (DTSs) and moves it between three forms: an
 * XBRL instance read by loadVersioningReport, and a test-case XML file written by saveLaunchFile
 * and read back by loadLaunchFile. All three paths fill the same state: a DTSComparator that owns
 * the from and to DTSs plus namespace, role, concept and resource mappings, and ordered lists of
 * actions (event groups of Paths) and of assignments that point at actions. Both loaders call
 * reset first, load the two DTSs before any mapping so concepts and resources can be looked up in
 * them, and read actions before assignments so assignment references resolve. Callers can then
 * edit the lists, ask whether an Event is documented, and get cached per-concept activity reports.
 */
package com.elbeno.xbrl.versioning;

import com.elbeno.xbrl.comparator.ComparatorMapping;
import com.elbeno.xbrl.comparator.DTSComparator;
import com.elbeno.xbrl.comparator.Event;
import com.elbeno.xbrl.comparator.Path;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.ActivateSaxon;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.saxonica.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.xpath.XPathEvaluator;

/**
 * One instance holds one report at a time; loading replaces everything, while addAction,
 * removeAction and the other list methods edit the loaded report in place and saveLaunchFile
 * writes whatever is current.
 */
public class VlVersioningProcessor {

	/**
	 * linkbase element for versioning linkbases.
	 */
	public static final QName versionLinkbaseLink = new QName("http://xbrl.org/2007/versioning", "versionLink"); //$NON-NLS-1$ //$NON-NLS-2$ 

	/**
	 * Stateless, so a single shared instance serves every XPathEvaluator built in loadLaunchFile.
	 */
	private static final ClsVersioningNamespace VERSIONING_NAMESPACE_CONTEXT = new ClsVersioningNamespace();
	
	/**
	 * Owns the from and to DTSs and the four mappings; reset swaps in fresh ones rather than
	 * clearing them, so references obtained from earlier getters keep the old objects.
	 */
	private DTSComparator mComparator = null;
	/**
	 * Kept in load order; saveLaunchFile writes actions in this order and assignments refer to
	 * these same Action objects.
	 */
	private Vector<Action> mvActions = new Vector<Action>();
	private Vector<Assignment> mvAssignments = new Vector<Assignment>();
	/**
	 * Set by removeAction when removing an action also changed an assignment; it stays true until
	 * resetAssignmentsUpdated is called.
	 */
	private boolean bAssignmentsUpdatedWhileRemovingActions = false;
	
	/**
	 * Created on first use by whatHappendedTo; one report per concept QName.
	 */
	private Hashtable<QName, ConceptActivityReport> mhtActivityReportCache = null;
	
	/**
	 * Filled by loadLaunchFile and written by saveLaunchFile only when non-empty, so a file
	 * without a description round-trips without gaining an empty element.
	 */
	private String description = null;
	private URI result = null;
	/**
	 * Location of the versioning taxonomy; getVersioningDTSLocation turns it into the URI that
	 * saveLaunchFile loads, and loadLaunchFile hands it to the schema resolver.
	 */
	private String versioningDTSUri = null;
	private String versioningConfSuiteSchema = null;
	/**
	 * Default written as the owner attribute of the test case unless setOwner replaces it; email
	 * below works the same way.
	 */
	private  String owner= "ACME";
	private  String email= "user@mail.example";
	/**
	 * Relative by default; saveLaunchFile makes it absolute and then relativizes it against the
	 * test-case file so the stylesheet reference works from where that file is saved.
	 */
	private  String versioningTestCaseXSLTuri = "versioning_testcase.xsl";

	
	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(URI result) {
		this.result = result;
	}

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setVersioningTestCaseXSLTUri(
			String versioningTestCaseXSLTuri) {
		this.versioningTestCaseXSLTuri = versioningTestCaseXSLTuri;
	}

	
	/**
	 * @throws LicenseVerificationException 
	 * 
	 */
	private VlVersioningProcessor() throws LicenseVerificationException {
		// Runs before any field is set, so every public constructor fails with the declared
		// LicenseVerificationException before a comparator exists when the "VP" feature is not
		// licensed.
		Platform.getVerifier().verifyFeature("VP", "The supplied license does not the versioning processor. Contact Example Vendor sales at http://www.vendor.example"); //$NON-NLS-1$
	}
	
	/**
	 * @throws LicenseVerificationException 
	 * 
	 */
	public VlVersioningProcessor(String versioningDTSUri, String versioningConfSuiteSchema) throws LicenseVerificationException {
	    this();
	    // Starts with an empty comparator; the DTSs and mappings come from a later load call or
	    // from reset.
	    mComparator = new DTSComparator();
	    this.versioningDTSUri = versioningDTSUri;
	    this.versioningConfSuiteSchema = versioningConfSuiteSchema;

	}

	/**
	 * @param container1
	 * @param container2
	 * @throws DTSDiscoveryException
	 * @throws LicenseVerificationException 
	 */
	public VlVersioningProcessor(String versioningDTSUri, String versioningConfSuiteSchema, DTSContainer container1, DTSContainer container2) throws DTSDiscoveryException, LicenseVerificationException {
		this();
		// Compares the two given containers directly; unlike the instance-based constructor,
		// nothing is loaded and no mapping is read.
		mComparator = new DTSComparator(container1, container2);
        this.versioningDTSUri = versioningDTSUri;
        this.versioningConfSuiteSchema = versioningConfSuiteSchema;
	}

	/**
	 * @param instance
	 * @throws DTSDiscoveryException
	 * @throws LicenseVerificationException 
	 */
	public VlVersioningProcessor(String versioningDTSUri, String versioningConfSuiteSchema, XBRLInstance instance) throws DTSDiscoveryException, LicenseVerificationException {
	    this(versioningDTSUri, versioningConfSuiteSchema);
	    // The loader calls reset, so the empty comparator built by the two-argument constructor
	    // gets fresh empty DTSs before the report fills them.
	    loadVersioningReport(instance);
	}

	
	/**
	 * 
	 * @param instance
	 * @throws LicenseVerificationException 
	 */
	public void loadVersioningReport(XBRLInstance instance) throws DTSDiscoveryException, LicenseVerificationException {

		// Clears any previous report first; every early return below therefore leaves the
		// processor empty or only partly loaded, never holding the previous report.
		reset();
		
		URI xbrlDocURI = instance.getDocumentURI();
		if(xbrlDocURI == null) {
		    // Used only as the document URI carried by the DTSDiscoveryExceptions thrown below,
		    // for instances that were not read from a file.
		    xbrlDocURI = URI.create("");
		}
		
		XBRLTuple tVersion = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "version")); //$NON-NLS-1$ //$NON-NLS-2$
		// An instance whose taxonomy lacks the version concept is treated as holding no report.
		if(tVersion == null) return; // No versions defined.

		Iterator iVersions = instance.getInstanceRootNode().getTuples(tVersion);
		if(!iVersions.hasNext()) return;
		 
		XBRLFactTuple ftVersion = (XBRLFactTuple)iVersions.next();
		 
		// Exactly one version tuple is required; with two or more, nothing is loaded and the reset
		// state stays.
		if(iVersions.hasNext())  return; //More than one version tuple.
		
		
		XBRLTuple tFromUrl = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "fromURL")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tToUrl = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "toURL")); //$NON-NLS-1$ //$NON-NLS-2$
		
		Iterator iFromUrls = ftVersion.getTuples(tFromUrl);
		if(!iFromUrls.hasNext()) return;

		XBRLFactTuple ftFormUrl = (XBRLFactTuple)iFromUrls.next();
		try {
            // The uri attribute is resolved against the tuple element's base URI; for example
            // uri="../v1/a.xsd" in a report at file:/r/report.xml gives file:/v1/a.xsd.
            String str = ftFormUrl.getXPath().evaluateString("resolve-uri(@uri,base-uri(.))"); //$NON-NLS-1$
            URI uri = new URI(str);
            // The from DTS is loaded before the toURL check, so a report without toURL returns
            // with only the from DTS loaded and no mappings.
            mComparator.getFromDTS().load(uri);
        } catch (URISyntaxException e) {
        	throw new DTSDiscoveryException(10,
        			e,
        			xbrlDocURI);
        } 

		Iterator iToUrls = ftVersion.getTuples(tToUrl);
		if(!iToUrls.hasNext()) return;

		XBRLFactTuple ftToUrl = (XBRLFactTuple)iToUrls.next();
		try {
            String str = ftToUrl.getXPath().evaluateString("resolve-uri(@uri,base-uri(.))"); //$NON-NLS-1$
            URI uri = new URI(str);
            mComparator.getToDTS().load(uri);
        } catch (URISyntaxException e) {
        	throw new DTSDiscoveryException(10,
        			e,
        			xbrlDocURI);
        }

		XBRLTuple tNsMap = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "nsMap")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tFromNS = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "fromURI")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tToNS = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "toURI")); //$NON-NLS-1$ //$NON-NLS-2$

		Iterator iNsMaps = ftVersion.getTuples(tNsMap);
		while(iNsMaps.hasNext()) {
			XBRLFactTuple ftNsMap = (XBRLFactTuple)iNsMaps.next();
			// Each nsMap is expected to hold one fromURI and one toURI child tuple; only the first
			// of each is used.
			XBRLFactTuple ftFromNS = ftNsMap.getTuples(tFromNS).next();
			XBRLFactTuple ftToNS = ftNsMap.getTuples(tToNS).next();
			
			String strFrom = ftFromNS.getXPath().evaluateString("@uri"); //$NON-NLS-1$
			String strTo = ftToNS.getXPath().evaluateString("@uri"); //$NON-NLS-1$
			
			try {
	            URI from_uri = new URI(strFrom);
	            URI to_uri = new URI(strTo);
	            
	            // The URIs are parsed only to reject malformed values; the mapping stores them
	            // back as strings.
	            mComparator.getNamespaceMapper().addPair(from_uri.toString(), to_uri.toString());
	        } catch (URISyntaxException e) {
	        	throw new DTSDiscoveryException(10,
	        			e,
	        			xbrlDocURI);
	        }
		}

		XBRLTuple tConceptMap = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "conceptMap")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tFromConcept = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "fromConceptId")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tToConcept = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "toConceptId")); //$NON-NLS-1$ //$NON-NLS-2$

		Iterator iConceptMaps = ftVersion.getTuples(tConceptMap);
		while(iConceptMaps.hasNext()) {
			XBRLFactTuple ftConceptMap = (XBRLFactTuple)iConceptMaps.next();
			XBRLFactTuple ftFromConcept = ftConceptMap.getTuples(tFromConcept).next();
			XBRLFactTuple ftToConcept = ftConceptMap.getTuples(tToConcept).next();
			
			// read the ver:concept attribute
			int fingerPrint = ftFromConcept.getNamePool().getFingerprint("http://xbrl.org/2008/versioning", "concept"); //$NON-NLS-1$ //$NON-NLS-2$
			// The attribute value is atomized as a typed QName, so the report must have been
			// validated for the cast to QNameValue to hold.
			NodeInfo node = ftFromConcept.iterateAxis((byte) 2, new NameTest(2, fingerPrint, ftFromConcept.getNamePool())).next();
			QNameValue qnFrom;
            try {
                qnFrom = (QNameValue)node.atomize();
            } catch (XPathException e) {
                throw new DTSDiscoveryException(10,
    	        			e,
    	        			xbrlDocURI);
            }

			fingerPrint = ftToConcept.getNamePool().getFingerprint("http://xbrl.org/2008/versioning", "concept"); //$NON-NLS-1$ //$NON-NLS-2$
			node = ftToConcept.iterateAxis((byte) 2, new NameTest(2, fingerPrint, ftToConcept.getNamePool())).next();
			QNameValue qnTo;
			try {
                qnTo = (QNameValue)node.atomize();
            } catch (XPathException e) {
            	throw new DTSDiscoveryException(10,
    	        			e,
    	        			xbrlDocURI);
            }
			
			QName from_qname = new QName(qnFrom.getNamespaceURI(), qnFrom.getLocalName());
            QName to_qname = new QName(qnTo.getNamespaceURI(), qnTo.getLocalName());
            
            // Each side of the concept map is looked up in its own DTS, which is why both DTSs
            // were loaded above.
            XMLElementDefinition from_concept = mComparator.getFromDTS().getConcept(from_qname);
            XMLElementDefinition to_concept = mComparator.getToDTS().getConcept(to_qname);
            
            mComparator.getConceptMapper().addPair(from_concept, to_concept);
		}

		XBRLTuple tRoleMap = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "roleMap")); //$NON-NLS-1$ //$NON-NLS-2$
		Iterator iRoleMaps = ftVersion.getTuples(tRoleMap);
		while(iRoleMaps.hasNext()) {
			XBRLFactTuple ftRoleMap = (XBRLFactTuple)iRoleMaps.next();
			// Role maps reuse the fromURI and toURI concepts of the namespace maps, so they are
			// read with the same tuple definitions.
			XBRLFactTuple ftFromUri = ftRoleMap.getTuples(tFromNS).next();
			XBRLFactTuple ftToUri = ftRoleMap.getTuples(tToNS).next();
			
			String strFromUri = ftFromUri.getXPath().evaluateString("@uri"); //$NON-NLS-1$
			String strToUri = ftToUri.getXPath().evaluateString("@uri"); //$NON-NLS-1$
			
			try {
	            URI from_uri = new URI(strFromUri);
	            URI to_uri = new URI(strToUri);
	            
	            mComparator.getRoleMapper().addPair(from_uri.toString(), to_uri.toString());
	        } catch (URISyntaxException e) {
	        	throw new DTSDiscoveryException(10,
        			e,
        			xbrlDocURI);
	        }
		}

		XBRLTuple tResourceMap = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "resourceMap")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tFromResource = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "fromResourceId")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tToResource = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "toResourceId")); //$NON-NLS-1$ //$NON-NLS-2$
		
		Iterator iResourceMaps = ftVersion.getTuples(tResourceMap);
		while(iResourceMaps.hasNext()) {
			XBRLFactTuple ftResourceMap = (XBRLFactTuple)iResourceMaps.next();
			XBRLFactTuple ftFromResource = ftResourceMap.getTuples(tFromResource).next();
			XBRLFactTuple ftToResource = ftResourceMap.getTuples(tToResource).next();
			
			// Resource references are resolved against the element's base URI, just as the DTS
			// URLs are, giving an absolute URI with a fragment part.
			String strFromUri = ftFromResource.getXPath().evaluateString("resolve-uri(@_rs__ver:resourceRef,base-uri(.))"); //$NON-NLS-1$
			String strToUri = ftToResource.getXPath().evaluateString("resolve-uri(@_rs__ver:resourceRef,base-uri(.))"); //$NON-NLS-1$
			
			try {
		         URI fromRes = new URI(strFromUri);
		         URI toRes = new URI(strToUri);
		         
	           // Each resource is found through the document held by the matching DTS, so a
	           // reference into a document outside that DTS cannot be paired.
	           XMLDocumentURI from_docURI = mComparator.getFromDTS().cacheGet(fromRes);
	           XMLDocumentURI to_docURI = mComparator.getToDTS().cacheGet(toRes);
	           
	           XBRLResource from_res = (XBRLResource)mComparator.getFromDTS().resolveXPointer(fromRes, from_docURI);
	           XBRLResource to_res = (XBRLResource)mComparator.getToDTS().resolveXPointer(toRes, to_docURI);
	           
	           mComparator.getResourceMapper().addPair(from_res, to_res);
            } catch (URISyntaxException e) {
            	throw new DTSDiscoveryException(10,
	        			e,
	        			xbrlDocURI);
            } catch (XBRLValidationException e) {
            	throw new DTSDiscoveryException(10,
	        			e,
	        			xbrlDocURI);
            }
		}

		// Filled while actions are read and consulted afterwards by assignment-action arcs, which
		// is why actions must be loaded before assignments.
		Hashtable<String, Action> htActionsById = new Hashtable<String, Action>();
		int actionNum = 1;

		XBRLTuple tAction = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "action")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tEvent = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "event")); //$NON-NLS-1$ //$NON-NLS-2$
		
		Iterator iActions = ftVersion.getTuples(tAction);
		
		// The arcrole is fetched once and compared by equals with each arc's arcrole below.
		XBRLArcroleType actionLabelArc = instance.getContainer().getArcroleType("http://xbrl.org/2008/versioning/action-label").get(0); //$NON-NLS-1$
		
		while(iActions.hasNext()) {
			XBRLFactTuple ftAction = (XBRLFactTuple)iActions.next();
			Action action = new Action();
			
			// Names follow document order and restart at 1 on every load, e.g. the third action
			// tuple becomes "Action 3".
			action.setNodeName("Action " + actionNum++); //$NON-NLS-1$
			
			// Add description
			Iterator iFromArcs = ftAction.getFromRelationships();
			while(iFromArcs.hasNext()) {
				XBRLRelationship arc = (XBRLRelationship)iFromArcs.next();
				// Every label arc adds one text, so an action with two labels carries two texts
				// that saveLaunchFile later joins with a space.
				if(arc.getArcroleType().equals(actionLabelArc)) {
				    XMLFragment xmlFragment = arc.getTo();
				    if(xmlFragment instanceof XBRLResource) {
				        action.addText(((XBRLResource)xmlFragment).getStringValue());				        	
				    }
				}
			}

			Iterator iEvents = ftAction.getTuples(tEvent);
			while(iEvents.hasNext()) {
				XBRLFactTuple ftEvent = (XBRLFactTuple)iEvents.next();
				
				// Add a new event-group to the action.
				EventGroup events = new EventGroup();
				
				// Each event tuple becomes one EventGroup; its direct child tuples become the
				// group's Paths, built against this processor.
				Iterator iDiffs = ftEvent.getTuples();
				while(iDiffs.hasNext()) {
					XBRLFactTuple ftDiff = (XBRLFactTuple)iDiffs.next();
					// getTuples() also walks the nested tuples; each child tuple of an event
					// becomes one Path in the group.
					if (ftDiff.getParentXBRLFactsList() != ftEvent)
						continue;
					events.add(new Path(ftDiff, this));
				}
				
				// ignore empty events.
				if(events.size() > 0) action.addEventGroup(events);
			}

			addAction(action);
			// Keyed by the tuple id so that assignment-action arcs, whose targets carry that id,
			// reach the same Action object.
			htActionsById.put(ftAction.getId(), action);
		}
		
		int assignmentNum = 1;

		XBRLTuple tAssignment = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "assignment")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tBusiness = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "business")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tTechnical = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "technical")); //$NON-NLS-1$ //$NON-NLS-2$
		XBRLTuple tErratum = (XBRLTuple)instance.getContainer().getConcept(new QName("http://xbrl.org/2008/versioning", "erratum")); //$NON-NLS-1$ //$NON-NLS-2$
		
		Iterator iAssignments = ftVersion.getTuples(tAssignment);
		
		// Both arcroles are fetched once; one arc can match only one of them, so labels and action
		// links are sorted by arcrole alone.
		XBRLArcroleType assignLabelArc = instance.getContainer().getArcroleType("http://xbrl.org/2008/versioning/assignment-label").get(0); //$NON-NLS-1$
		XBRLArcroleType assignActionArc = instance.getContainer().getArcroleType("http://xbrl.org/2008/versioning/assignment-action").get(0); //$NON-NLS-1$
		
		while(iAssignments.hasNext()) {
			XBRLFactTuple ftAssignment = (XBRLFactTuple)iAssignments.next();
			Assignment assignment = new Assignment();

			assignment.setNodeName("Assignment " + assignmentNum++); //$NON-NLS-1$

			Iterator iFromArcs = ftAssignment.getFromRelationships();
			while(iFromArcs.hasNext()) {
				XBRLRelationship arc = (XBRLRelationship)iFromArcs.next();
				if(arc.getArcroleType().equals(assignLabelArc)) {
				    XMLFragment xmlFragment = arc.getTo();
                    if(xmlFragment instanceof XBRLResource) {
                        assignment.addText(((XBRLResource)xmlFragment).getStringValue());
					}
				}
				if(arc.getArcroleType().equals(assignActionArc)) {
				    XMLFragment xmlFragment = arc.getTo();
				    if(xmlFragment instanceof XMLFragment) {
                        // The Action is looked up by the target's id in the table filled above.
                        assignment.addAction(htActionsById.get(xmlFragment.getId()));
				    }
				}
			}

			// The business, technical and erratum flags come from the mere presence of the
			// matching child tuple; their content is not read.
			if(ftAssignment.getTuples(tBusiness).hasNext()) {
				assignment.setBusiness(true);				
			}
			
			if(ftAssignment.getTuples(tTechnical).hasNext()) {
				assignment.setTechnical(true);				
			}
			
			if(ftAssignment.getTuples(tErratum).hasNext()) {
				assignment.setErratum(true);				
			}

			addAssignment(assignment);
		}
	}

	/**
	 * Saves the status of the versioning processor in the testcase dtd.
	 * @param dts
	 * @param testcaseuri
	 */
	public void saveLaunchFile(DTSContainer dts, URI testcaseuri) throws XBRLSerializationException {
		
		try {
			// use the directory that this file is in as the name of the use case.

			String testcaseFilename = testcaseuri.toString();
			// The use case is the name of the directory holding the file: for
			// file:/tests/uc01/testcase.xml the last two slashes bracket "uc01".
			int slashIndex = testcaseFilename.lastIndexOf('/');
			int slash2Index = testcaseFilename.lastIndexOf('/', slashIndex - 1);
			String usecase = testcaseFilename.substring(slash2Index+1, slashIndex);
	
			// -----------------------------------------------------
			// Use standard DTSContainer methods to save the XML 
	
			// All taxonomies (except versioning) are relative to where the launch 
			// file resides.
	
			NamespaceBinding versioningNSB = new NamespaceBinding("", "http://xbrl.org/2007-08-14/versioning"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Relativized against the test-case URI so the stylesheet reference in the processing
			// instruction resolves from wherever the file is saved.
			String xsltRelativePath = URITools.relativizeMore(testcaseuri, URITools.makeAbsolute(null, new URI(versioningTestCaseXSLTuri))).toString();
	
			XMLFragment testcase = new XMLFragment(dts, "testcase", versioningNSB); //$NON-NLS-1$
	
			testcase.addAttribute("owner", owner);
			testcase.addAttribute("email", email);
			testcase.addAttribute("usecase", usecase);
	
			String versioningSchemRelativePath = URITools.relativizeMore(testcaseuri, URITools.makeAbsolute(null, new URI(versioningConfSuiteSchema))).toString();

			// The schemaLocation pairs the test-case namespace with the conformance-suite schema
			// path, also made relative to the test-case file.
			testcase.addAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "xsi"), "http://xbrl.org/2007-08-14/versioning " + versioningSchemRelativePath); //$NON-NLS-1$ //$NON-NLS-2$
			
			XMLDocumentImpl testcasedoc = new XMLDocumentImpl(testcase);
	
			// Comment
			testcasedoc.addComment(" Copyright 2007 XBRL International. All Rights Reserved. "); //$NON-NLS-1$
			
			// Stylesheet Reference
			HashMap<String, String> xslhref = new HashMap<String, String>();
			xslhref.put("type", "text/xsl"); //$NON-NLS-1$ //$NON-NLS-2$
			xslhref.put("href", xsltRelativePath); //$NON-NLS-1$
			
			testcasedoc.addProcessingInstruction("xml-stylesheet", xslhref); //$NON-NLS-1$
	
			// vReport receives, in order, the version element with URLs and mappings, all
			// assignments, and then all actions, the layout loadLaunchFile reads with its XPath
			// expressions.
			XMLFragment vreport = new XMLFragment(dts, "vReport", versioningNSB); //$NON-NLS-1$
			testcase.addChild(vreport);
	
			XMLFragment xversion = new XMLFragment(dts, "version", versioningNSB); //$NON-NLS-1$
			vreport.addChild(xversion);
	
			
			XMLFragment fromURL = new XMLFragment(dts, "fromURL", versioningNSB);                
	    	// Stored relative to the test-case file; loadLaunchFile resolves it back against the
	    	// element's base URI, so the pair round-trips as long as the DTS stays put relative to
	    	// the file.
	    	fromURL.setValue(URITools.relativizeMore(testcaseuri, mComparator.getFromDTS().getRootURI()).toString()); //$NON-NLS-1$
			xversion.addChild(fromURL);
				
			XMLFragment toURL = new XMLFragment(dts, "toURL", versioningNSB);                
			toURL.setValue(URITools.relativizeMore(testcaseuri, mComparator.getToDTS().getRootURI()).toString()); //$NON-NLS-1$
	        xversion.addChild(toURL);
	
	        // serialize namespaces and roles to relative pathnames.
	        mComparator.getNamespaceMapper().generateNode(xversion, "nsMap", "fromURI", "toURI", testcaseuri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	mComparator.getRoleMapper().generateNode(xversion, "roleMap", "fromURI", "toURI", testcaseuri);
	        
	    	// The element names given here (nsMap, fromURI, conceptMap, fromConcept, resourceMap,
	    	// fromResource and so on) are exactly the ones loadLaunchFile queries, so changing one
	    	// side breaks reloading.
	    	mComparator.getConceptMapper().generateNode(xversion, "conceptMap", "fromConcept", "toConcept", testcaseuri);
	        
	    	mComparator.getResourceMapper().generateNode(xversion, "resourceMap", "fromResource", "toResource", testcaseuri);
	        
			// generate assignments.
			Hashtable<Action, String> htActionIds = new Hashtable<Action, String>();
			int idCount = 0;
			Iterator<Assignment> iAssigns = getAssignments().iterator();
			while(iAssigns.hasNext()) {
				Assignment assign = iAssigns.next();
				XMLFragment xercults = new XMLFragment(dts, "assignment", versioningNSB); //$NON-NLS-1$
				vreport.addChild(xercults);
				
				if(assign.isErratum()) {
					// The element is named errata here and read back as v:errata, while the report
					// instance uses the erratum concept.
					xercults.addChild(new XMLFragment(dts, "errata", versioningNSB)); //$NON-NLS-1$
				}
				if(assign.isBusiness()) {
					xercults.addChild(new XMLFragment(dts, "business", versioningNSB)); //$NON-NLS-1$
				}
				if(assign.isTechnical()) {
					xercults.addChild(new XMLFragment(dts, "technical", versioningNSB)); //$NON-NLS-1$
				}
			
				XMLFragment xml_string = new XMLFragment(dts, "text", versioningNSB); //$NON-NLS-1$
				
				// Texts are joined with single spaces and the trailing one trimmed, e.g.
				// ["Renamed", "concept"] becomes "Renamed concept".
				StringBuffer buffer = new StringBuffer();
				Iterator iText = assign.getText();
				while(iText.hasNext()) {
					buffer.append((String)iText.next()).append(" ");
				}
				xml_string.setValue(buffer.toString().trim());
				xercults.addChild(xml_string);
				
				Iterator iActions = assign.getActions();
				while(iActions.hasNext()) {
					Action action = (Action)iActions.next();
					
					// Ids are reused across assignments: if assignment 1 refers to actions A and B
					// they get id0 and id1, and assignment 2 referring to A again writes
					// ref="id0".
					String id = htActionIds.get(action);
					if(id == null) {
						id = "id"+idCount++; //$NON-NLS-1$
						htActionIds.put(action, id);
					}
						
					XMLFragment xml_actionref = new XMLFragment(dts, "actionRef", versioningNSB); //$NON-NLS-1$
					xml_actionref.addAttribute("ref", id);
					xercults.addChild(xml_actionref);
				}
			}
	
			// ------------------------------------------------------------
			// create DTSContainer for the labels and event linkbases
			DTSContainer eventLabelsDts = DTSContainer.newEmptyContainer();
			XBRLTaxonomy versioningTaxonomy = (XBRLTaxonomy)(Object)eventLabelsDts.load(getVersioningDTSLocation()); 

			XBRLInstance eventLabelsInstance = new XBRLInstance(eventLabelsDts);

			NamespaceBinding versioningInstanceNSB = new NamespaceBinding("ver", versioningTaxonomy.getTargetNamespace()); //$NON-NLS-1$

			XBRLLinkbase eventLabelsLinkbase = new XBRLLinkbase(eventLabelsDts, false);
			// The labels linkbase is placed beside the test-case file, e.g.
			// file:/tests/uc01/labels.xml for file:/tests/uc01/testcase.xml.
			eventLabelsLinkbase.setURI(testcaseuri.resolve("labels.xml")); //$NON-NLS-1$
			XBRLArcroleType linkbaseRef = versioningTaxonomy.getArcroleTypeByURI("http://xbrl.org/2007/versioning/instance-linkbase"); //$NON-NLS-1$
			eventLabelsInstance.getInstanceRootNode().addXBRLDocument(eventLabelsLinkbase, linkbaseRef);

			XBRLRoleType extendedLinkRole = eventLabelsDts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link"); //$NON-NLS-1$
			GenericLinkbase genLinkbase = new GenericLinkbase(eventLabelsLinkbase, extendedLinkRole);
			
			// ------------------------------------------------------------
			// generate diffs
			Iterator<Action> iActions = getActions().iterator();
			while(iActions.hasNext()) {
				Action action = iActions.next();

				// Null when no assignment referred to this action, in which case the action
				// element gets no id attribute.
				String id = htActionIds.get(action);

				XMLFragment xml_action = new XMLFragment(dts, "action", versioningNSB); //$NON-NLS-1$
				if(id != null) {
					xml_action.addAttribute("id", id);
				}
				
				vreport.addChild(xml_action);

				XBRLTuple eventConcept = (XBRLTuple)versioningTaxonomy.getElementDefinitionByName("event");

				Iterator<EventGroup> iEventGroups = action.getEventGroups();
				while(iEventGroups.hasNext()) {
					EventGroup eventGroup = iEventGroups.next();

					// A new event tuple per group; each Path of the group is written into it by
					// ReportWriter.documentAction before the tuple's node is attached to the
					// action element.
					XBRLFactTuple eventTuple = new XBRLFactTuple(eventLabelsInstance.getInstanceRootNode(), eventConcept, true);
					
					Iterator<Path> iEvents = eventGroup.iterator();
					while(iEvents.hasNext()) {
						Path path = iEvents.next();

						ReportWriter.documentAction(path, eventTuple, versioningTaxonomy, versioningInstanceNSB, genLinkbase, eventLabelsInstance, true, testcaseuri);
					}
					
					xml_action.addChild(eventTuple.generateNode());
						
					// The action text is written after each event group, so an action with two
					// groups carries it twice and one with no groups carries none.
					XMLFragment xml_string = new XMLFragment(dts, "text", versioningNSB); //$NON-NLS-1$
					StringBuffer buffer = new StringBuffer();
					Iterator iText = action.getText();
					while(iText.hasNext()) {
						buffer.append((String)iText.next()).append(" ");
					}
					xml_string.setValue(buffer.toString().trim());
						xml_action.addChild(xml_string);
				}
			}

			// Empty values are skipped; loadLaunchFile reads a missing description as an empty
			// string and a missing result as an empty URI, which these checks keep from being
			// written back.
			if(description != null && !"".equals(description)) {
				XMLFragment d = new XMLFragment(dts, "description", versioningNSB);
				d.setValue(description);
				testcase.addChild(d);
			}

			if(result != null && !"".equals(result.toString())) {
				XMLFragment r = new XMLFragment(dts, "result", versioningNSB);
				r.setValue(result.toString());
				testcase.addChild(r);
			}
			
			// -----------------------------------------------------
			// save result
			XMLTools.saveDocumentFile(new File(testcaseuri), testcasedoc);
		} catch (DTSDiscoveryException e) {
    			// Failures below are printed and the method returns normally, so a caller cannot
    			// tell from the call whether the file was written.
    			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		}
	}

	public String getVersioningDTSUri() {
	    return versioningDTSUri;
    }

	/**
	 * The location of the versioning taxonomy to load: getVersioningDTSUri(), except that a relative
	 * URI naming no file of the working directory is taken as the official URL of that schema (the
	 * library serves its copy offline), so the reports name it alike on every machine.
	 */
	public URI getVersioningDTSLocation() throws URISyntaxException {
		URI uri = new URI(getVersioningDTSUri());
		if (!uri.isAbsolute() && !new File(uri.getPath()).exists()) {
			return new URI("http://www.xbrl.org/2008/").resolve(uri);
		}
		return uri;
	}

    /**
	 * 
	 * @param filename
	 * @throws DTSDiscoveryException 
	 */
	public void loadLaunchFile(URI filename) throws DTSDiscoveryException {
		
		// Clears the previous report first, so any failure caught below leaves the processor empty
		// or partly loaded.
		reset();

		//
		// Create a Configuration object to hold global configuration parameters
		//
		
		EnterpriseConfiguration config = new EnterpriseConfiguration();
        ActivateSaxon.activate(config);   

		// strict schema validation
		config.setSchemaValidationMode(Validation.STRICT);
		
        try {
            // The schemas are loaded into the configuration before any document is built, so
            // strict validation can find their declarations.
            VersioningSchemasResolver schemaResolver = new VersioningSchemasResolver(versioningDTSUri, versioningConfSuiteSchema);
            config.setSchemaURIResolver(schemaResolver);
            schemaResolver.loadSchemas(config);
        } catch (SchemaException e) {
            throw new RuntimeException("SchemaException is " , e);
        }
	
		XPathEvaluator xpe = new XPathEvaluator(config);
		
		// Lets expressions use v: for the test-case namespace and ver: or _rs__ver: for the report
		// namespace.
		xpe.setNamespaceContext(VERSIONING_NAMESPACE_CONTEXT);

		File f = new File(filename);

		StreamSource trigger = new StreamSource(f);
		try {
			// Expressions start from the document element: Saxon's JAXP XPath refuses a
			// schema-validated (typed) document node as context.
			NodeInfo doc = config.buildDocument(trigger).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();

			// use schema and url from testcase.
			String fromURL = (String)xpe.evaluate("resolve-uri(/v:testcase/v:vReport/v:version/v:fromURL,base-uri(/v:testcase/v:vReport/v:version/v:fromURL))",
					doc, 
					XPathConstants.STRING);

			// The from DTS must be loaded before the concept and resource maps, which look up
			// their entries in it.
			mComparator.getFromDTS().load(new URI(fromURL));

			String toURL = (String)xpe.evaluate("resolve-uri(/v:testcase/v:vReport/v:version/v:toURL,base-uri(/v:testcase/v:vReport/v:version/v:toURL))",
					doc, 
					XPathConstants.STRING);

			mComparator.getToDTS().load(new URI(toURL));

			/* Load Namespace Map */
			
			@SuppressWarnings("unchecked")
            List<NodeInfo> nodeList = (List<NodeInfo>)xpe.evaluate("/v:testcase/v:vReport/v:version/v:nsMap",
					doc,
					XPathConstants.NODESET);

			for (NodeInfo node: nodeList) {

				// Get Elements using XPath
				String fromNS = (String)xpe.evaluate("v:fromURI",
						node,
						XPathConstants.STRING);

				String toNS = (String)xpe.evaluate("v:toURI",
						node,
						XPathConstants.STRING);

				mComparator.getNamespaceMapper().addPair(fromNS, toNS);
			}

			/* Load Concept Map */
			
			@SuppressWarnings("unchecked")
            List<NodeInfo> cNodeList = (List<NodeInfo>)xpe.evaluate("/v:testcase/v:vReport/v:version/v:conceptMap",
					doc,
					XPathConstants.NODESET);

			for (NodeInfo node: cNodeList) {

				// Get Elements using XPath
				NodeInfo fromConceptNode = (NodeInfo)xpe.evaluate("v:fromConcept",
						node,
						XPathConstants.NODE);

				NodeInfo toConceptNode = (NodeInfo)xpe.evaluate("v:toConcept",
						node,
						XPathConstants.NODE);

				// A typed xs:QName atomizes to a QNameValue; an untyped value is split by hand,
				// e.g. "p:Assets" gives prefix "p" and local name "Assets", and the prefix is then
				// matched against the element's in-scope namespace bindings.
				AtomicSequence fromSec = fromConceptNode.atomize();
				AtomicSequence toSec = toConceptNode.atomize();
				// Stays null when the atomized value is of neither type.
				QName fromQName = null;
				if(fromSec instanceof QNameValue) {
					QNameValue qnv = (QNameValue)fromSec;
					fromQName = new QName(qnv.getNamespaceURI(), qnv.getLocalName(), qnv.getPrefix());
				} else if(fromSec instanceof UntypedAtomicValue) {
					String string = fromSec.getStringValue();
					int colon = string.indexOf(':');
				    String local_name = string.substring(colon+1);
				    String prefix = string.substring(0, colon);
	
				    Iterator iNS = NamespaceIterator.iterateNamespaces(fromConceptNode); 
				    String namespaceURI = null;
				    // Scanning stops at the first binding whose prefix matches; if none matches,
				    // the namespace URI stays null.
				    while(iNS.hasNext() && namespaceURI == null) {
				    	NamespaceBinding nsBinding = (NamespaceBinding)iNS.next();
				    	if(nsBinding.getPrefix().equals(prefix)) {
				    		namespaceURI = nsBinding.getURI();
				    	}
				    }
				    fromQName = new QName(namespaceURI, local_name, prefix);
				}
				QName toQName = null;
				if(toSec instanceof QNameValue) {
					QNameValue qnv = (QNameValue)toSec;
					toQName = new QName(qnv.getNamespaceURI(), qnv.getLocalName(), qnv.getPrefix());
				} else if(toSec instanceof UntypedAtomicValue) {
					String string = toSec.getStringValue();
					int colon = string.indexOf(':');
				    String local_name = string.substring(colon+1);
				    String prefix = string.substring(0, colon);
	
				    Iterator iNS = NamespaceIterator.iterateNamespaces(toConceptNode); 
				    String namespaceURI = null;
				    while(iNS.hasNext() && namespaceURI == null) {
				    	NamespaceBinding nsBinding = (NamespaceBinding)iNS.next();
				    	if(nsBinding.getPrefix().equals(prefix)) {
				    		namespaceURI = nsBinding.getURI();
				    	}
				    }
				    toQName = new QName(namespaceURI, local_name, prefix);
				}
				
				XMLElementDefinition fromConcept = mComparator.getFromDTS().getConcept(fromQName);
				XMLElementDefinition toConcept = mComparator.getToDTS().getConcept(toQName);

				mComparator.getConceptMapper().addPair(fromConcept, toConcept);
			}

			/* Load Role Map */
			
			@SuppressWarnings("unchecked")
            List<NodeInfo> rNodeList = (List<NodeInfo>)xpe.evaluate("/v:testcase/v:vReport/v:version/v:roleMap",
					doc,
					XPathConstants.NODESET);

			for (NodeInfo node: rNodeList) {

				// Get Elements using XPath
				String fromRole = (String)xpe.evaluate("v:fromURI",
						node,
						XPathConstants.STRING);

				String toRole = (String)xpe.evaluate("v:toURI",
						node,
						XPathConstants.STRING);

				mComparator.getRoleMapper().addPair(fromRole, toRole);
			}

			/* Load Resource Maps */
			
			@SuppressWarnings("unchecked")
            List<NodeInfo> rsNodeList = (List<NodeInfo>)xpe.evaluate("/v:testcase/v:vReport/v:version/v:resourceMap",
					doc,
					XPathConstants.NODESET);

			for (NodeInfo node: rsNodeList) {

				// Get Elements using XPath
				String fromResID = (String)xpe.evaluate("resolve-uri(v:fromResource,base-uri(v:fromResource))",
						node,
						XPathConstants.STRING);

				String toResID = (String)xpe.evaluate("resolve-uri(v:toResource,base-uri(v:toResource))",
						node,
						XPathConstants.STRING);

				URI fromRes = new URI(fromResID);
				URI toRes = new URI(toResID);
				// Resources are found through the document held by the matching DTS, as in
				// loadVersioningReport.
				XMLDocumentURI from_docURI = mComparator.getFromDTS().cacheGet(fromRes);

				XBRLResource from_res = (XBRLResource)mComparator.getFromDTS().resolveXPointer(fromRes, from_docURI);
				XMLDocumentURI to_docURI = mComparator.getToDTS().cacheGet(toRes);
				XBRLResource to_res = (XBRLResource)mComparator.getToDTS().resolveXPointer(toRes, to_docURI);
				
				mComparator.getResourceMapper().addPair(from_res, to_res);
			}

			/* Load Actions */
			int actionNum = 1;

			List<?> actionsNodes = (List<?>)xpe.evaluate("/v:testcase/v:vReport/v:action",
					doc,
					XPathConstants.NODESET);
			
			Iterator<?> cActions = actionsNodes.iterator();
			
			Hashtable<String, Action> htActionsById = new Hashtable<String, Action>();

			while(cActions.hasNext()) {
				NodeInfo node = (NodeInfo)cActions.next();
				
				Action action = new Action();

				// The whole v:text content becomes one text entry; it is the space-joined text
				// saveLaunchFile wrote.
				String description = (String)xpe.evaluate("v:text",
						node,
						XPathConstants.STRING);
				action.addText(description);
				
				// Numbering restarts at 1 for each load, in document order.
				action.setNodeName("Action " + actionNum++); //$NON-NLS-1$

				@SuppressWarnings("unchecked")
                List<NodeInfo> paths = (List<NodeInfo>)xpe.evaluate("_rs__ver:event",
						node,
						XPathConstants.NODESET);
				
				Iterator<NodeInfo> iPath = paths.iterator();
				while(iPath.hasNext()) {
					NodeInfo pathNode = iPath.next();
					
					EventGroup events = new EventGroup();
					
                    // schema-element matches diff and every element in its substitution group,
                    // which works only on the validated document.
                    List<?> diffNodes = (List<?>)xpe.evaluate("schema-element(_rs__ver:diff)",
							pathNode,
							XPathConstants.NODESET);
				
					Iterator<?> iDiffNodes = diffNodes.iterator();
					while(iDiffNodes.hasNext()) {
						NodeInfo diffNode = (NodeInfo)iDiffNodes.next();
						events.add(new Path(diffNode, this));
					}
					
					// ignore empty events.
					if(events.size() > 0) action.addEventGroup(events);
				}

				// Added straight to the list, with the same effect as addAction.
				mvActions.add(action);
				
				String actionID = (String)xpe.evaluate("@id",
						node,
						XPathConstants.STRING);
				// Indexed by the id attribute that saveLaunchFile wrote only for referenced
				// actions, so assignments read below can reach them.
				if(actionID != null) htActionsById.put(actionID, action);
			}

			/* Load Assignments */
			int assignNum = 1;

			@SuppressWarnings("unchecked")
            List<NodeInfo> caNodes = (List<NodeInfo>)xpe.evaluate("/v:testcase/v:vReport/v:assignment",
					doc,
					XPathConstants.NODESET);
			
			for(NodeInfo assignmentNode : caNodes) {

				Assignment assignment = new Assignment();

				String assignDescription = (String)xpe.evaluate("v:text",
						assignmentNode,
						XPathConstants.STRING);
				assignment.addText(assignDescription);

				assignment.setNodeName("Assignment " + assignNum++); //$NON-NLS-1$

				@SuppressWarnings("unchecked")
                List<NodeInfo> business = (List<NodeInfo>)xpe.evaluate("v:business",
						assignmentNode,
						XPathConstants.NODESET);
				if(business.size() > 0) assignment.setBusiness(true);
				
                List<?> technical = (List<?>)xpe.evaluate("v:technical",
						assignmentNode,
						XPathConstants.NODESET);
				if(technical.size() > 0) assignment.setTechnical(true);

                List<?> erratum = (List<?>)xpe.evaluate("v:errata",
						assignmentNode,
						XPathConstants.NODESET);
				if(erratum.size() > 0) assignment.setErratum(true);

				@SuppressWarnings("unchecked")
                List<String> caActionList = (List<String>)xpe.evaluate("for $a in v:actionRef/@ref return string($a)",
						assignmentNode,
						XPathConstants.NODESET); 
				Iterator<String> iActions = caActionList.iterator();
				while(iActions.hasNext()) {
					// A ref naming no loaded action passes null to addAction, since Hashtable.get
					// returns null for an unknown key.
					assignment.addAction(htActionsById.get(iActions.next()));
				}

				mvAssignments.add(assignment);
			}
			
			// Read last and stored in the fields that saveLaunchFile writes; an absent element
			// yields an empty string.
			description = (String)xpe.evaluate("/v:testcase/v:description",                    doc, XPathConstants.STRING);

			result = new URI((String)xpe.evaluate("/v:testcase/v:result",                    doc, XPathConstants.STRING));
			
		} catch (XPathException e1) {
			e1.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (XBRLValidationException e) {
			e.printStackTrace();
		} catch (LicenseVerificationException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Clears the loaded DTSs, the mappings, the actions and the assignments.
	 */
	public void reset() {
		try {
            mComparator.setFromDTS(DTSContainer.newEmptyContainer());
        } catch (LicenseVerificationException e) {
            // When a new container cannot be created under the license, the DTS is set to null,
            // and later loads would then fail on it.
            mComparator.setFromDTS(null);
        }
		try {
            mComparator.setToDTS(DTSContainer.newEmptyContainer());
        } catch (LicenseVerificationException e) {
            mComparator.setToDTS(null);
        }
		
		// Fresh mappings replace the old ones rather than clearing them, so mapping objects
		// fetched earlier keep their entries.
		mComparator.setConceptMapper(new ComparatorMapping<XMLElementDefinition>());
		mComparator.setNamespaceMapper(new ComparatorMapping<String>());
		mComparator.setResourceMapper(new ComparatorMapping<XBRLResource>());
		mComparator.setRoleMapper(new ComparatorMapping<String>());
		
		mvActions.clear();
		mvAssignments.clear();
	}
	
	public void compare() {
		// Runs on whatever DTSs and mappings are currently loaded, so it belongs after a load or
		// after containers are set.
		mComparator.compare();
	}
	
	/**
	 * @return the comparator
	 */
	public DTSComparator getComparator() {
		return mComparator;
	}

	/**
	 * @return the mvActions
	 */
	public Collection<Action> getActions() {
		// The live list is returned, so changes through it affect saveLaunchFile and isDocumented
		// directly.
		return mvActions;
	}
	
	/**
	 * @return the mvAssignments
	 */
	public Collection<Assignment> getAssignments() {
		return mvAssignments;
	}
	
	/**
	 * @param assignment
	 */
	public void addAssignment(Assignment assignment) {
		mvAssignments.add(assignment);
	}
	
	/**
	 * @param action
	 */
	public void addAction(Action action) {
		mvActions.add(action);
	}
	
	/**
	 * @param assignment
	 */
	public void removeAssignment(Assignment assignment) {
		mvAssignments.remove(assignment);
	}
	
	/**
	 * @param action
	 */
	public void removeAction(Action action) {
		// Removing an action also removes it from every assignment that refers to it, so no
		// assignment keeps a reference to an action outside the list.
		mvActions.remove(action);
		
		Iterator<Assignment> iAssignments = mvAssignments.iterator();
		while(iAssignments.hasNext()) {
			Assignment assignment = iAssignments.next();
			
			if(assignment.remove(action)) {
				// Set when any assignment.remove call reports true; the flag is never cleared
				// here, only by resetAssignmentsUpdated.
				bAssignmentsUpdatedWhileRemovingActions = true;
			}
		}
	}
	
	/**
	 * @return the bAssignmentsUpdatedWhileRemovingActions
	 */
	public boolean isAssignmentsUpdated() {
		return bAssignmentsUpdatedWhileRemovingActions;
	}
	
	public void resetAssignmentsUpdated() {
		bAssignmentsUpdatedWhileRemovingActions = false;
	}

	/**
	 * @return boolean
	 */
	public boolean isDocumented(Event event) {
		// Scans every path of every event group of every action and stops at the first Path that
		// contains the event; no actions means false.
		Iterator iActions = mvActions.iterator();
		while(iActions.hasNext()) {
			Action action = (Action)iActions.next();
			
			Iterator iEventGroups = action.getEventGroups();
			while(iEventGroups.hasNext()) {
				EventGroup eventGroup = (EventGroup)iEventGroups.next();
				
				Iterator iPaths = eventGroup.iterator();
				while(iPaths.hasNext()) {
					Path path = (Path)iPaths.next();
					
					if(path.contains(event)) return true;
				}
			}
		}
		return false;
	}

	public ConceptActivityReport whatHappendedTo(QName concept) {
	
		// The cache is created on the first call and then reused by every later call.
		if(mhtActivityReportCache == null) mhtActivityReportCache = new Hashtable<QName, ConceptActivityReport>();
		
		ConceptActivityReport ret = mhtActivityReportCache.get(concept);
		if(ret != null) return ret;
		
		// Each concept's report is built once and the same object is returned for every later
		// query of that concept.
		ret = new ConceptActivityReport(concept, this);
		mhtActivityReportCache.put(concept, ret);
		return ret;
	}

    /**
     * Implementation of NamespaceContext that maps from prefixes seen in the testcases to
     * namespace URIs. This implementation is used to parse versioning testcases.
     */
    public static final class ClsVersioningNamespace implements NamespaceContext {

        /**
         * Only "v", "ver" and "_rs__ver" (the prefix of the expressions in Event) are known; any
         * other prefix yields null.
         */
        @Override
        public String getNamespaceURI(String prefix) {
            if ("v".equals(prefix)) {
                return "http://xbrl.org/2007-08-14/versioning"; //$NON-NLS-1$
            } else if ("ver".equals(prefix) || "_rs__ver".equals(prefix)) { //$NON-NLS-1$ //$NON-NLS-2$
                return "http://xbrl.org/2008/versioning"; //$NON-NLS-1$
            }
            return null;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // The reverse lookup gives "ver" for the report namespace and never "_rs__ver", even
            // though both prefixes map to it.
            if ("http://xbrl.org/2007-08-14/versioning".equals(namespaceURI)) { //$NON-NLS-1$
                return "v"; //$NON-NLS-1$
            } else if ("http://xbrl.org/2008/versioning".equals(namespaceURI)) { //$NON-NLS-1$
                return "ver"; //$NON-NLS-1$
            }
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            // Returns both prefixes of the report namespace, unlike getPrefix, and an empty
            // iterator for any other namespace.
            Vector<String> v = new Vector<>();
            if ("http://xbrl.org/2007-08-14/versioning".equals(namespaceURI)) { //$NON-NLS-1$
                v.add("v"); //$NON-NLS-1$
            }
            if ("http://xbrl.org/2008/versioning".equals(namespaceURI)) { //$NON-NLS-1$
                v.add("ver"); //$NON-NLS-1$
                v.add("_rs__ver"); //$NON-NLS-1$
            }
            return v.iterator();
        }
    }
}
