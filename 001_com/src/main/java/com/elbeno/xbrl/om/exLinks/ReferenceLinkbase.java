/*
 * Models a reference extended link, the link:referenceLink element, together with its
 * link:reference resources. It also defines the concept-reference arc and ten standard reference
 * roles for resources. Core relationship validation runs once per instance, until clear() resets
 * the guard flag. It first requires that every prohibited referenceArc points only at resources,
 * and then validates relationships until the first exception. For documents that efm does not
 * treat as standard, EFM validation reports every relationship that ends at a reference resource.
 * Core validation also reports every non-standard locator.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMCompanyExtensionElementHasReference;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptReferenceProhibitedInvalidTarget;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * An class implementing a reference linkbase. This is the standard links to
 * reference resources.
 * <P>
 * 
 */
public class ReferenceLinkbase extends XBRLExtendedLink{

	private static final long serialVersionUID = 6717898557461392339L;
	public static final QName lbType=new QName("http://www.xbrl.org/2003/linkbase","referenceLink","link");
	/**
	 * Holds the same element name as lbType, in Saxon's form, with the prefix given first.
	 */
	public static final StructuredQName sqnLbType=new StructuredQName("link","http://www.xbrl.org/2003/linkbase","referenceLink");
	public static final QName lbResource = new QName("http://www.xbrl.org/2003/linkbase","reference","link");

	public static final String concept_reference_arcrole_URI = "http://www.xbrl.org/2003/arcrole/concept-reference";
	public static final QName standard_arc = new QName(
			"http://www.xbrl.org/2003/linkbase", "referenceArc","link");

	public static final String standard_role_ref = "http://www.xbrl.org/2003/role/referenceLinkbaseRef";
	public static final String reference_role_URI = "http://www.xbrl.org/2003/role/reference";
	public static final String reference_definition_URI = "http://www.xbrl.org/2003/role/definitionRef";
	public static final String reference_disclosure_URI = "http://www.xbrl.org/2003/role/disclosureRef";
	public static final String reference_mandatory_disclosure_URI = "http://www.xbrl.org/2003/role/mandatoryDisclosureRef";
	public static final String reference_recommended_disclosure_URI = "http://www.xbrl.org/2003/role/recommendedDisclosureRef";
	public static final String reference_unspecified_disclosure_URI = "http://www.xbrl.org/2003/role/unspecifiedDisclosureRef";
	public static final String reference_presentation_URI = "http://www.xbrl.org/2003/role/presentationRef";
	public static final String reference_measurement_URI = "http://www.xbrl.org/2003/role/measurementRef";
	public static final String reference_commentary_URI = "http://www.xbrl.org/2003/role/commentaryRef";
	public static final String reference_example_URI = "http://www.xbrl.org/2003/role/exampleRef";

	//default constructor
	private ReferenceLinkbase(DTSContainer dts){
		super(dts);
	}

	//constructor
	public ReferenceLinkbase(XMLFragment e) {
		super(e);
		this.replace(e);
	}
	
	//constructor
	public ReferenceLinkbase(XBRLDocument doc, DTSBase refDTS) throws XBRLInconsistentDTSException {
		super(doc, refDTS, lbType);
	}
	
	//constructor
	public ReferenceLinkbase(XBRLDocument doc, XBRLRoleType roletype) {
		super(doc, roletype, lbType);
	}

	private ReferenceLinkbase(ReferenceLinkbase old) {
		super(old);		
	}

	private ReferenceLinkbase(DTSContainer dts, ReferenceLinkbase old) {
		super(dts, old);
	}

	/**
	 * Set on the first call to extendedLinkAndRelationshipsValidation and cleared only by clear().
	 * It is set before any checking starts.
	 */
	private boolean validated = false;

	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor xbrl) {
		// A repeat call returns null rather than a report, so callers must handle a null result.
		if (validated) return null;
		validated = true;
		XBRLValidationReport errs = new XBRLValidationReport(getContainer());
		//check for all prohibited relationships, ensuring the target is a resource.
		if (getDocument() != null){
			try{
				// Selects the referenceArc elements whose use attribute is "prohibited"; each
				// match is then checked target by target.
				XdmSequenceIterator y = getXPath().evaluateList("_rs__link:referenceArc[@use=\"prohibited\"]").iterator();
				while (y.hasNext()){
					NodeInfo e = ((XdmNode)y.next()).getUnderlyingNode();
					XBRLArc arc = null;
					// Reuses the node when it is already an XBRLArc; otherwise it wraps the node
					// in a new XBRLArc owned by this link.
					if (e instanceof XBRLArc){
						arc = (XBRLArc) e;
					}else{
						arc = new XBRLArc(this, (XMLFragment) e, (Integer) null);
					}
					Iterator to = arc.getObjectsTo();
					while (to.hasNext()){
						XMLFragment obj = (XMLFragment) to.next();
						if (!(obj instanceof XBRLResource)){
							// The first target that is not a resource throws an exception, which
							// ends the scan of all remaining prohibited arcs.
							throw new XBRLValidationExceptionConceptReferenceProhibitedInvalidTarget(arc, obj);
						}
					}
				}
			}catch(XBRLValidationException e){
				// The caught exception becomes the only exception in the report at this point.
				errs.addException(e);
			}
		}
		// If the prohibited-arc check already recorded an exception, this loop condition is false
		// at once, so no relationship is validated. Otherwise validation stops after the first
		// relationship that reports an exception.
		for (Iterator<XBRLRelationship> i = getRelationships(); i.hasNext()&&!errs.getExceptions().hasNext();){
			errs.merge(i.next().validate(xbrl));
		}
		return errs;
	}
	
	
	public String getExtendedLinkTypeName() {
		return Messages.getString("ReferenceLinkbaseTypeName"); //$NON-NLS-1$
	}
	
	public QName getStaticLinkbaseType(){
		return lbType;
	}


	protected XBRLValidationReport validateNewRelationship(XBRLRelationship toAdd){
		return getContainer().getLRRAndRelationshipsConstraintsChecker().validateRelationship(this, toAdd);
	}

	@Override
	protected XBRLValidationReport validateExtendedLink(XBRLCoreProcessor xbrl){
		XBRLValidationReport err = super.validateExtendedLink(xbrl);

		for (XBRLLocator loc_e : GeneralIterable.asIterator(getLocators())){
			if (!loc_e.isStandardLoc()){
				err.addException(new XBRLNotStandardLocatorInExtendedLink(loc_e.getNodeName(),lbType));
			}
		}
		return(err);
	}

	protected XBRLValidationReport validateExtendedLinkEFM(EFMProcessor efm){
		XBRLValidationReport out=new XBRLValidationReport(getContainer());
		out.merge(super.validateExtendedLinkEFM(efm));
		if (!efm.isStandard(this.getContainerDocumentURI())){
			// Each incoming relationship of each resource adds its own exception, naming the
			// relationship's source and the resource. For example, a resource reached by two arcs
			// yields two exceptions.
			for(XBRLResource res:GeneralIterable.asIterator(getResources())){
				for(XBRLRelationship r:GeneralIterable.asIterator(res.getToRelationships())){
					out.addException(new EFMCompanyExtensionElementHasReference(r.getFrom(),res));
				}
			}
		}

		return out;
	}

	@Override
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node){
		return(XBRLResource.class);
	}
	
	@Override
	public boolean isStandardExtendedLink() {
		return true;
	}

	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		// Reference links declare a single standard resource element, link:reference.
		Vector v = new Vector();
		v.add(lbResource);
		return v;
	}

	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		// Returns the ten reference role URIs, in the order their constants are declared.
		Vector v = new Vector();
		v.add(reference_role_URI);
		v.add(reference_definition_URI);
		v.add(reference_disclosure_URI);
		v.add(reference_mandatory_disclosure_URI);
		v.add(reference_recommended_disclosure_URI);
		v.add(reference_unspecified_disclosure_URI);
		v.add(reference_presentation_URI);
		v.add(reference_measurement_URI);
		v.add(reference_commentary_URI);
		v.add(reference_example_URI);
		return v;
	}

	@Override
	public void clear() throws Throwable {
		// Resetting the guard before super.clear() lets the next validation run again instead of
		// returning null.
		validated = false;
		super.clear();
	}
	
	@Override
	public ReferenceLinkbase clone(){
		// The copy constructor keeps the current container, while clone(DTSContainer) binds the
		// copy to newC.
		return new ReferenceLinkbase(this);
	}

	@Override
	public ReferenceLinkbase clone(DTSContainer newC){
		return new ReferenceLinkbase(newC, this);
	}

}
