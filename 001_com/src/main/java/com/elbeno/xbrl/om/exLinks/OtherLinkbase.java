package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyCollection;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

/**
 * The OtherLinkbase provides a place holder class for Linkbases that are not standard extended links.
 */
public class OtherLinkbase extends XBRLExtendedLink {

	/** Default serialVersionUID. */
	  private static final long serialVersionUID = 502943555487241316L;

    /**
     * Constructs an empty linkbase in the given container.
     */
    public OtherLinkbase(DTSContainer dtsc) {
      super(dtsc);
    }

	/**
	 * Constructor for the OtherLinkbase.
	 * Constructs a Linkbase from an extended link Element in an XBRL document.
	 * @param eLink
	 */
	public OtherLinkbase(XMLFragment eLink) {
		super(eLink);
		this.replace(eLink);
	}

	/**
	 * Private copy constructor.
	 * @param linkbase the linkbase we are copying
	 */
	private OtherLinkbase(OtherLinkbase linkbase) {
		super(linkbase);
	}

	/**
	 * Private copy constructor.
	 * @param dtsc the target dtscontainer
	 * @param linkbase the linkbase we are copying
	 */
	private OtherLinkbase(DTSContainer dtsc, OtherLinkbase linkbase) {
		super(dtsc, linkbase);
	}

	/**
	 * Constructor for the OtherLinkbase.
	 * Constructs a new Linkbase for a given XBRLRoleType.
	 * @param parent
	 * @param extendedLinkRole
	 * @param qname the qname for this linkbase
	 */
	public OtherLinkbase(XBRLDocument parent, XBRLRoleType extendedLinkRole, QName qname) {
		super(parent, extendedLinkRole, qname);
	}

	/**
	 * Gets the static type of this linkbase, taken from its DTSBase.
	 */
	public QName getStaticLinkbaseType() {
		// This returns null when no DTSBase is attached, so callers must handle a missing type.
		if (getDTSBase() == null) {
			return null;
		}
		else {
			return getDTSBase().getLinkbaseType();
		}
	}

	public String getExtendedLinkTypeName() {
		return Messages.getString("OtherLinkbaseTypeName"); //$NON-NLS-1$
	}

	/** Parent type role of this link. */
	private String genLinkRole = null;

	/**
	 * Gets parent type role of this link.
	 * @return the parentType role that disambiguates this link from others of the same name
	 */
	public String getGenLinkRole() {
		// No constructor sets this role. Its initializer runs after the superclass constructor, so
		// new instances start with null until setGenLinkRole is called; clone copies it.
		return genLinkRole;
	}

	/**
	 * Sets parent type role of this link.
	 * @param parentTypeRole role that disambiguates this link from others of the same name
	 */
	public void setGenLinkRole(String parentTypeRole) {
		genLinkRole = parentTypeRole;
	}

	/**
      * Performs validation for this linkbase and all its relationships. The report will contain all exceptions found.
	 * @param processor
	 * @return the cumulative validation report
	 *
	 */
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor processor) {
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		Iterator it = getRelationships();
		while (it.hasNext()){
			XBRLRelationship rel =  (XBRLRelationship) it.next();
			// Checked before merging, so the first relationship whose report has exceptions is
			// merged and later ones are skipped.
			if (report.getExceptions().hasNext()) { // safety check
				break;
			}
			report.merge(rel.validate(processor));
		}

		return(report);
	}


	/**
	 * Validates a new Relationship.
	 */
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship relationship) {
		// An empty report is returned, so any new relationship is accepted for this link.
		XBRLValidationReport report = new XBRLValidationReport(getContainer());
		return(report);
	}

	/**
	 * Gets the Resource Class for the given node.
	 */
	public Class<? extends XBRLResource> getResourceClass(NodeInfo qn) {
		// Every resource here is cached as the generic type, since no specific resource element is
		// expected.
		return(XBRLResource.class);
	}

	/**
	 * Returns the flag indicating that URI of its elements is the namespace URI of the standard schema.
	 * In general, it is false in other linkbase
	 * @return "true" if URI of its elements is the namespace URI of the standard schema, "false" otherwise
	 */
	public boolean isStandardExtendedLink() {
		return(false);
	}

	/**
	 * Returns a collection of the names of resources defined by the standards that can be contained in this extended link.
	 * In general, it is empty in other linkbase
	 * @return collection containing defined resources names
	 */
	public Collection<QName> getStandardResourceNodeNames() {
		// No standard resource names apply. An empty collection is returned, never null.
		return(new EmptyCollection<QName>());
	}

	/**
	 * Returns a collection of the roles defined by the standards for the resources contained in this extended link.
	 * In general, it is empty in other linkbase
	 * @return collection containing defined roles
	 */
	public Collection<String> getStandardDefinedRolesOnResources() {
		return(new EmptyCollection<String>());
	}

	/** Cleans up this object. */
	public void clear() throws Throwable {
		// The role is reset along with the superclass content, so a cleared link has no role.
		this.genLinkRole = null;

		super.clear();
	}

	/**
	 * Clones this custom Linkbase. All content is copied to the
	 * new Linkbase. Clones within the same DTS container.
	 */
	public OtherLinkbase clone() {
		OtherLinkbase lb = new OtherLinkbase(this);
		lb.genLinkRole = genLinkRole;
		return(lb);
	}

	/**
	 * Clones this custom Linkbase. All content is copied to the
	 * new Linkbase. Clones to the given DTS container.
	 * @param dtsc the target DTS container
	 */
	public OtherLinkbase clone(DTSContainer dtsc) {
		OtherLinkbase lb = new OtherLinkbase(dtsc, this);
		lb.genLinkRole = genLinkRole;
		return(lb);
	}

}
