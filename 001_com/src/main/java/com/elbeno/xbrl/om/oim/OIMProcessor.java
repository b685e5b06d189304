/*
 * Checks an XBRL instance for constructs that the OIM error classes describe, such as tuples,
 * fractions, non-positive precision, complex typed dimension values, xml:base, linkbase references
 * and footnote resources, and collects them in an XBRLValidationReport. Both validate() overloads
 * end in validate(XBRLDocument), which runs eleven private checks in a fixed sequence and merges
 * their reports. Each check builds its own report against the shared dts field, and the dimension
 * checks read the container's "XBRLDimensions" processor as an XDTProcessor. The fact-walking
 * checks hold instance.lock() while iterating and call release() in a finally block, so the lock
 * is dropped even when a check throws.
 */
package com.elbeno.xbrl.om.oim;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainerPropertiesHelper;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.oim.errors.OIMxbrleUnsupportedExternalRoleRef;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeInconsistentDimensionsContainer;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeNonDimensionalSegmentScenarioContent;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeNonStandardFootnoteResourceRole;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnlinkedFootnoteResource;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedComplexTypedDimension;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedFraction;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedLinkbaseReference;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedTuple;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedXmlBase;
import com.elbeno.xbrl.om.oim.errors.OIMxbrlxeUnsupportedZeroPrecisionFact;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.URITools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathEvaluator;

public class OIMProcessor implements XBRLPlugInProcessor {

	public static final String PROCESSORNAME = "oim" ;
	
	/**
	 * Prefix and namespace pairs for the two error vocabularies, the general OIM one and the
	 * XML-specific one.
	 */
	public static final String oimePfx = "oime";
	public static final String oimeNS = "http://www.xbrl.org/2021/oim/error";
	public static final String oimeXMLPfx = "xbrlxe";
	public static final String oimeXMLNS = "https://xbrl.org/2021/xbrl-xml/error";

	/**
	 * Container this processor is bound to; validate() and every check dereference it, so it must
	 * be set, while clear() sets it to null.
	 */
	private DTSContainer dts = null ;
	
	/**
	 * Keeps one processor per container: if one is already registered under "oim" it is reset and
	 * returned instead of building a second. A null container gives null rather than an exception.
	 */
	public static OIMProcessor create(DTSContainer dts) throws LicenseVerificationException {
		if (dts == null) return null ;
		OIMProcessor proc = (OIMProcessor)dts.getProcessor(PROCESSORNAME);
		if (proc != null) {
			proc.reset();
			return proc ;
		}
		return new OIMProcessor(dts);
	}

	/**
	 * The global metadata is registered only the first time any container builds this processor;
	 * the instance then registers itself on its own container, which is what lets later create()
	 * calls find and reuse it.
	 */
	private OIMProcessor(DTSContainer dts) throws LicenseVerificationException {
		boolean registerProcessors = ! DTSContainerPropertiesHelper.isProcessorRegistered(PROCESSORNAME) ;
		if (registerProcessors) {
			registerProcessorStatic() ;
		}

		this.dts = dts ;
		dts.registerProcessor(PROCESSORNAME, this) ;

		registerConstraints(dts);
	}
	
	/**
	 * Declares the processor name, its GUI label and tooltip, and "XBRLDimensions", the processor
	 * the dimension checks fetch, then adds the version property, whose two trailing arguments are
	 * the same value.
	 */
	public static void registerProcessorStatic() {
		// register the processor
		DTSContainerPropertiesHelper.registerProcessor(PROCESSORNAME,
				Messages.getString("OIMPROCESSORNAMEONGUIS"), 
				Messages.getString("OIMPROCESSORNAMEONGUIS_TOOLTIP"),
				new String[] {
						"XBRLDimensions",
						});

		// register properties
		DTSContainerPropertiesHelper.addProperty(PROCESSORNAME, 
				"http://www.reportingstandard.com/properties/oim-version", 
				Messages.getString("OIM_VERSION"),
				Messages.getString("OIM_VERSION_TOOLTIP"),
				"OIM_AS_OF_2021_10_13",
				"OIM_AS_OF_2021_10_13");		
	}

	@Override
	public void configure(Properties props) {
	}
	
	private void registerConstraints(DTSContainer dts) {
	}	

	@Override
	public DTSContainer getContainer() {
		return this.dts ;
	}

	@Override
	public void clear() {
		this.dts = null ;
	}

	public void reset() {
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	public static String getDescriptionStatic() {
		return Messages.getString("Calculations11Processor.Descripcion") ;
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public boolean isHidden() {
		return false ;
	}

	@Override
	public XBRLValidationReport validate() {
		// Resolves the container's root URI through its document cache; a result that is not an
		// XBRLDocument yields null, not an empty report.
		XMLDocumentURI docURI = this.dts.cacheGet(this.dts.getRootURI()) ;
		if ((docURI instanceof XBRLDocument) == false) return null ;
		XBRLDocument doc = (XBRLDocument)docURI;
		return validate(doc);
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument document) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
		// Only instances are checked; any other XBRLDocument gets an empty report.
		if (document instanceof XBRLInstance == false) return report ;
		XBRLInstance instance = (XBRLInstance) document;

		// An XBRLRuntimeException from any check skips all later checks, and the reports already
		// merged are kept along with one exception built from its code and message.
		try {
			report.merge(validateInconsistentDimensionsContainer(instance));
			report.merge(validateNonDimensionalSegmentScenarioContent(instance));
			report.merge(validateUnsupportedComplexTypedDimension(instance));
			report.merge(validateTuplesInReportWarning(instance));
			report.merge(validateUnsupportedFraction(instance));
			report.merge(validateUnsupportedZeroPrecisionFact(instance));
			report.merge(validateUnlinkedFootnoteResource(instance));
			report.merge(validateNonStandardFootnoteResourceRole(instance));
			report.merge(validateUnsupportedLinkbaseReference(instance));
			report.merge(validateUnsupportedXmlBase(instance));
			report.merge(validateUnsupportedExternalRoleRef(instance));
		}
		catch (XBRLRuntimeException e) {
			report.addException(new XBRLValidationException(e.getCode(), e.getLocalizedMessage()));
		}
		
		return report;
	}


	/**
	 * For each roleRef on the instance root, resolves the referenced document and flags it when
	 * the container lists exactly one parent for it. A failure while resolving the href is added
	 * to the report as it stands.
	 */
	private XBRLValidationReport validateUnsupportedExternalRoleRef(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);

		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		for (Iterator it = instanceNode.getRoleRefs(); it.hasNext(); ) {
			XBRLRoleRef roleRef = (XBRLRoleRef)it.next();
			XMLDocumentURI refDoc = null;
			try {
				refDoc = roleRef.getHRefDocument();
				if (this.dts.getParents(refDoc.getDocumentURICode()).size() == 1) {
					report.addException(new OIMxbrleUnsupportedExternalRoleRef(URITools.getFileName(instance.getDocumentURI())));
				}
			} catch (XBRLValidationException e) {
				report.addException(e);
			}
		}		
		// ArcroleRefs are examined only when no roleRef produced an exception, so a report holds
		// findings or failures from one kind of reference only.
		if (! report.isEmpty()) return report;
		
		for (Iterator it = instanceNode.getArcroleRefs(); it.hasNext(); ) {
			XBRLArcroleRef arcroleRef = (XBRLArcroleRef)it.next();
			XMLDocumentURI refDoc = null;
			try {
				refDoc = arcroleRef.getHRefDocument();
				if (this.dts.getParents(refDoc.getDocumentURICode()).size() == 1) {
					report.addException(new OIMxbrleUnsupportedExternalRoleRef(URITools.getFileName(instance.getDocumentURI())));
				}
			} catch (XBRLValidationException e) {
				report.addException(e);
			}
		}		

		return report;
	}

	private XBRLValidationReport validateUnsupportedXmlBase(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);

		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		// The XPath evaluator is built on the container's underlying Saxon configuration, so it
		// can evaluate against the instance root node directly.
		XPathEvaluator xpath = new XPathEvaluator(this.dts.getConfiguration().getUnderlyingConfiguration());
		String result;
		try {
			// Matches xml:base on any element except one named xbrl in any namespace, so the
			// attribute is allowed only there; the XPath result comes back as the string "true" or
			// "false".
			result = xpath.evaluate("exists(//@xml:base[not(parent::*:xbrl)])", (Object)instanceNode);
			if (result.equals("true")) {
				report.addException(new OIMxbrlxeUnsupportedXmlBase(URITools.getFileName(instance.getDocumentURI())));
			}
		} catch (XPathExpressionException e) {
		}
				
		return report;
	}

	private XBRLValidationReport validateUnsupportedLinkbaseReference(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		
		// Only presence is tested: any number of linkbaseRefs gives a single exception.
		if (instanceNode.getLinkbaseRefs().hasNext()) {
			report.addException(new OIMxbrlxeUnsupportedLinkbaseReference(URITools.getFileName(instance.getDocumentURI())));
		}

		return report;
	}

	/**
	 * Every resource in every extended link of the instance is visited, and each one whose role
	 * URI differs from the standard footnote role gets its own exception carrying that role.
	 */
	private XBRLValidationReport validateNonStandardFootnoteResourceRole(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();

		instance.lock();
		boolean found = false ;
		try {
			Iterator<XBRLExtendedLink> extLinks = instanceNode.getExtendedLinks();
			while (extLinks.hasNext() && ! found) {
				XBRLExtendedLink extLink = extLinks.next();
				
				Iterator<XBRLResource> resources = extLink.getResources();
				while (resources.hasNext()) {
					XBRLResource resource = resources.next();
					
					String role = resource.getRoleType().getRoleAndArcroleURI();
					if ("http://www.xbrl.org/2003/role/footnote".equals(role) == false) {
						report.addException(new OIMxbrlxeNonStandardFootnoteResourceRole(XBRLResource.getResourceIdentifier(resource), role));
					}
				}
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}

	/**
	 * Runs only when the container reports the standard footnote role as used; then each resource
	 * in the instance's extended links that is the target of no relationship is reported
	 * separately.
	 */
	private XBRLValidationReport validateUnlinkedFootnoteResource(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(dts);
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
	
		if (dts.isRoleTypeUsed("http://www.xbrl.org/2003/role/footnote")) {
			instance.lock();
			boolean found = false ;
			try {
				Iterator<XBRLExtendedLink> extLinks = instanceNode.getExtendedLinks();
				while (extLinks.hasNext() && ! found) {
					XBRLExtendedLink extLink = extLinks.next();
					
					Iterator<XBRLResource> resources = extLink.getResources();
					while (resources.hasNext()) {
						XBRLResource resource = resources.next();
						
						if (resource.getNumberOfToRelationships() == 0)
							report.addException(new OIMxbrlxeUnlinkedFootnoteResource(XBRLResource.getResourceIdentifier(resource)));
					}
				}
			}
			finally {
				instance.release();
			}
		}
		
		return report;
	}

	/**
	 * Fractions are skipped here because validateUnsupportedFraction reports them. A precision
	 * above zero or equal to XBRLNumber.INF passes, so only zero or below is reported; for example
	 * precision 4 passes and precision 0 is flagged, whether given or inferred.
	 */
	private XBRLValidationReport validateUnsupportedZeroPrecisionFact(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		
		instance.lock();
		boolean found = false ;
		try {
			Iterator<XBRLFact> iter = instanceNode.getFacts();
	
			while (iter.hasNext() && ! found) {
				XBRLFact fact = iter.next();
				if (fact instanceof XBRLFactNumeric) {
					if (((XBRLFactNumeric)fact).isFraction()) continue ;
					
					int pre = ((XBRLFactNumeric)fact).getPrecisionRealOrInferred() ;
					if (pre > 0 || pre == XBRLNumber.INF) continue ;
					
					report.addException(new OIMxbrlxeUnsupportedZeroPrecisionFact(fact));				
				}
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}

	/**
	 * Each numeric fact given as a fraction gets its own exception; non-numeric facts are ignored.
	 */
	private XBRLValidationReport validateUnsupportedFraction(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		
		instance.lock();
		boolean found = false ;
		try {
			Iterator<XBRLFact> iter = instanceNode.getFacts();
	
			while (iter.hasNext() && ! found) {
				XBRLFact fact = iter.next();
				if (fact instanceof XBRLFactNumeric) {
					if (((XBRLFactNumeric)fact).isFraction() == false) continue ;
					
					report.addException(new OIMxbrlxeUnsupportedFraction(fact));				
				}
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}

	/**
	 * Two phases: the fact scan runs only if the dimension processor knows at least one dimension
	 * whose type code is 2, so taxonomies without one pay nothing.
	 */
	private XBRLValidationReport validateUnsupportedComplexTypedDimension(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);

		final XDTProcessor xdt = (XDTProcessor)this.dts.getProcessor("XBRLDimensions");
		
		// first, is there any typed dimension?
		Iterator<XDTDimension> dims = xdt.getDimensions();
		boolean found = false;
		while (dims.hasNext() && ! found) {
			XDTDimension d = dims.next();
			found = d.getDimensionType() == 2;
		}
		if (! found) return report;

		// second, are there any facts with a complex typed dimension value?
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		instance.lock();
		found = false ;
		try {
			Iterator<XBRLFact> iter = instanceNode.getFacts();
			
			// No step sets found in this loop, so all facts are walked and a context shared by
			// several facts is reported once per fact and dimension.
			while (iter.hasNext() && ! found) {
				XBRLFact fact = iter.next();
				if (fact instanceof XBRLFactItem == false) continue ;
				
				XBRLFactItem item = (XBRLFactItem)fact;
				
				// Facts whose concept is not a primary item of any hypercube have no dimensions to
				// inspect and are skipped.
				XDTPrimaryItem primItem = xdt.getPrimaryItem(fact.getNodeName());
				if (primItem == null) continue ;
				
				Iterator<QName> dimNames = primItem.allDimensionsInAllHypercubes();
				while (dimNames.hasNext()) {
					QName name = dimNames.next();

					XDTDimension dim = xdt.getDimension(name);
					// The same type code 2 as in the first phase selects the dimensions examined;
					// both places must agree.
					if (dim.getDimensionType() != 2) continue ;

					if (dim.getTypedElement().getSchemaType().isComplexType()) {
						XBRLContext context = item.getContext() ;
						XMLFragment frag = XDTProcessor.getTypedDimensionValue(context, name);
						// A complex typed dimension is flagged only when the context actually
						// gives it a value with attributes or child elements; an absent or empty
						// value passes.
						if (frag != null &&	(frag.getAllAttributes().hasNext() || frag.getNumberOfElements() > 0))
							report.addException(new OIMxbrlxeUnsupportedComplexTypedDimension(name, context.getId()));
					}
				}
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}

	/**
	 * Only the first tuple returned by the root node is reported, however many there are.
	 */
	private XBRLValidationReport validateTuplesInReportWarning(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);
		
		Iterator<XBRLFactTuple> tuples = instance.getInstanceRootNode().getTuples();
		if (tuples.hasNext()) {
			report.addException(new OIMxbrlxeUnsupportedTuple(tuples.next()));
		}
		
		return report;
	}

	/**
	 * Applies to item facts whose concept is not a primary item; for these, any non-empty scenario
	 * or segment in the context is reported.
	 */
	private XBRLValidationReport validateNonDimensionalSegmentScenarioContent(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);

		final XDTProcessor xdt = (XDTProcessor)this.dts.getProcessor("XBRLDimensions");
		
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		instance.lock();
		boolean found = false ;
		try {
			Iterator<XBRLFact> iter = instanceNode.getFacts();
			while (iter.hasNext() && ! found) {
				XBRLFact fact = iter.next();
				if (fact instanceof XBRLFactItem == false) continue ;

				if (xdt.getPrimaryItem(fact.getNodeName()) != null) continue ;
				
				XBRLContext context = ((XBRLFactItem)fact).getContext();
				boolean checkSegment = true ;
				XBRLScenario scenario = context.getScenario();
				// A non-empty scenario is reported and the segment test is skipped, so each fact
				// adds at most one exception even when both are filled.
				if (scenario != null && ! scenario.isEmpty()) {
					report.addException(new OIMxbrlxeNonDimensionalSegmentScenarioContent(context.getId()));
					checkSegment = false ;
				}
				
				if (! checkSegment) continue ;
				
				XBRLSegment segment = context.getEntity().getSegment();
				if (segment != null && ! segment.isEmpty()) {
					report.addException(new OIMxbrlxeNonDimensionalSegmentScenarioContent(context.getId()));
				}				
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}

	/**
	 * Remembers a context with a non-empty scenario and one with a non-empty segment, and stops at
	 * the first fact that shows both kinds have been used, so at most one exception is added.
	 * Example: fact A in c1 has only a segment, giving segDimContextId c1; fact B in c2 has a
	 * scenario, giving an exception for (c2, c1), and the loop ends. A single context with both
	 * sets scenDimContextId first and is then reported against itself.
	 */
	private XBRLValidationReport validateInconsistentDimensionsContainer(XBRLInstance instance) {
		XBRLValidationReport report = new XBRLValidationReport(this.dts);

		String segDimContextId = null ;
		String scenDimContextId = null ;
		XBRLInstanceRootNode instanceNode = instance.getInstanceRootNode();
		instance.lock();
		boolean found = false ;
		try {
			Iterator<XBRLFact> iter = instanceNode.getFacts();
			while (iter.hasNext() && ! found) {
				XBRLFact fact = iter.next();
				if (fact instanceof XBRLFactItem == false) continue ;
				
				XBRLFactItem item = (XBRLFactItem)fact;
				XBRLContext context = item.getContext();
				XBRLScenario scenario = context.getScenario();
				if (scenario != null && ! scenario.isEmpty()) {
					if (segDimContextId != null) {
						report.addException(new OIMxbrlxeInconsistentDimensionsContainer(context.getId(), segDimContextId));
						found = true ;
					}
					else {
						scenDimContextId = context.getId() ;
					}
				}

				XBRLSegment segment = context.getEntity().getSegment();
				if (segment != null && ! segment.isEmpty()) {
					if (scenDimContextId != null) {
						report.addException(new OIMxbrlxeInconsistentDimensionsContainer(scenDimContextId, context.getId()));
						found = true ;
						continue ;
					}
					
					segDimContextId = context.getId() ;
				}
			}
		}
		finally {
			instance.release();
		}
		
		return report;
	}
}
