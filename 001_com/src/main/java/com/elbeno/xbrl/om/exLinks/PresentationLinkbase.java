/*
 * Models a presentation extended link, the link:presentationLink element in the 2003 linkbase
 * namespace. It supplies the element and arc names, resolves a relationship's preferredLabel
 * attribute to a role type, and adds presentation checks to the validation hooks inherited from
 * XBRLExtendedLink. Core validation reports every non-standard locator. EFM validation of a
 * document that efm does not treat as standard reports each live arc that has no order attribute.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMPresentationArcMissingOrder;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

/**
 * An class implementing the concept of a presentation linkbase.
 * <P>
 * 
 */
public class PresentationLinkbase extends XBRLExtendedLink implements Serializable{

	private static final long serialVersionUID = -2728930450001665817L;
	//static fields
	public static final String parent_child_arcrole_URI = "http://www.xbrl.org/2003/arcrole/parent-child";
	public static final QName lbType = new QName(
			"http://www.xbrl.org/2003/linkbase", "presentationLink","link");
	public static final StructuredQName sqnLbType=new StructuredQName("link","http://www.xbrl.org/2003/linkbase","presentationLink");
	public static final QName standard_arc = new QName(
			"http://www.xbrl.org/2003/linkbase", "presentationArc","link");

	public static final String standard_role_ref = "http://www.xbrl.org/2003/role/presentationLinkbaseRef";
	public static final QName preferredLabel = new QName("", "preferredLabel");
	/**
	 * Uses the first role type the container holds for the preferredLabel value. It falls back to
	 * the static standard label role when the attribute is absent or no role type is registered
	 * for its value. For example, a value with no registered role type returns the standard label
	 * role type.
	 */
	public static XBRLRoleType getPreferredLabel (XBRLRelationship rel){
		String role = rel.getAttributeValue(preferredLabel);
		List role_types = null;
		if (role != null){
			role_types = rel.getContainer().getRoleType(role);
			if (!role_types.isEmpty()) return (XBRLRoleType) role_types.get(0);
		}
		
		return rel.getContainer().getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
	}

	//default constructor
	private PresentationLinkbase(DTSContainer dts){
		super(dts);
	}
	//constructor
	public PresentationLinkbase(XMLFragment e) {
		super(e);
		this.replace(e);
	}

	//constructor
	public PresentationLinkbase(XBRLDocument doc, DTSBase refDTS) throws XBRLInconsistentDTSException {
		super(doc, refDTS, lbType);
	}
	
	public PresentationLinkbase(XBRLDocument doc, XBRLRoleType role) {
		super(doc, role, lbType);
	}


	private PresentationLinkbase(PresentationLinkbase old) {
		super(old);		
	}

	private PresentationLinkbase(DTSContainer dts, PresentationLinkbase old) {
		super(dts, old);
	}

	@Override
	public QName getStaticLinkbaseType() {
		return lbType;
	}

	public String getExtendedLinkTypeName() {
		return Messages.getString("PresentationLinkbaseTypeName"); //$NON-NLS-1$
	}

	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor xbrl) {
		XBRLValidationReport errs = new XBRLValidationReport(getContainer());
		// The loop condition checks the report that is building up, so validation stops after the
		// first relationship that adds an exception. Relationships after it are not validated.
		for (Iterator<XBRLRelationship> i = getRelationships(); i.hasNext()&&!errs.getExceptions().hasNext();){
			errs.merge(i.next().validate(xbrl));
		}
		return errs;
	}

	/**
	 * Relationship rules live in the container's shared checker; this link passes itself so the
	 * checker can apply presentation-specific constraints.
	 */
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship toAdd){
		return getContainer().getLRRAndRelationshipsConstraintsChecker().validateRelationship(this, toAdd);
	}

	@Override
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node){
		// Every resource node in this link is typed as a plain XBRLResource, whatever the node is.
		return(XBRLResource.class);
	}
	
	@Override
	protected XBRLValidationReport validateExtendedLink(XBRLCoreProcessor xbrl){
		// Keeps the base report and adds one XBRLNotStandardLocatorInExtendedLink per non-standard
		// locator, tagged with this link's element name.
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
		//2. All presentation arcs must have an order attribute
		if (!efm.isStandard(this.getContainerDocumentURI())){
			try{
				for(XMLFragment f:GeneralIterable.asIterator(getArcs())){
					// Dead fragments are skipped, so removed arcs are never reported.
					if (!f.isDead()){
						if (!f.getXPath().evaluateBoolean("exists(@order)")){
							out.addException(new EFMPresentationArcMissingOrder(f));
						}
					}
				}
			}catch(XBRLValidationException e){
				out.addException(e);
			}
		}

		return out;
	}

	@Override
	public boolean isStandardExtendedLink() {
		return true;
	}

	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		return new EmptyCollection<QName>();
	}

	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		return new EmptyCollection<String>();
	}

	@Override
	public void clear() throws Throwable {
		super.clear();
	}
	
	@Override
	public PresentationLinkbase clone(){
		return new PresentationLinkbase(this);
	}

	@Override
	public PresentationLinkbase clone(DTSContainer newC){
		return new PresentationLinkbase(newC, this);
	}

}
