/*
 * Models a versioning link, versionLink, from the 2006 versioning namespace. It is marked
 * non-standard and declares no standard resource names or roles. New relationships are accepted
 * without any constraint check. Relationship validation stops at the first relationship that
 * reports an exception.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyCollection;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

/**
 * An class implementing the old concept of a versioning linkbase.
 * <P>
 * 
 */

public class VersionLinkbase extends XBRLExtendedLink {

	private static final long serialVersionUID = -1117632557445570355L;
	/**
	 * The two-argument QName carries no prefix, unlike the link element names in the other
	 * linkbase classes.
	 */
	public static final QName lbType = new QName(
			"http://xbrl.org/2006/versioning", "versionLink");

	public VersionLinkbase(XBRLDocument doc, DTSBase refDTS)
			throws XBRLInconsistentDTSException {
		super(doc, refDTS, lbType);
	}
	
	public VersionLinkbase(XBRLDocument doc, XBRLRoleType roletype) {
		super(doc, roletype, lbType);
	}

	@Override
	public QName getStaticLinkbaseType() {
		return lbType;
	}

	@Override
	public String getExtendedLinkTypeName() {
		return "old versioning linkbase";
	}

	@Override
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship toAdd) {
		// Always returns an empty report, so no relationship added to this link is rejected.
		return new XBRLValidationReport(getContainer());
	}

	@Override
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node) {
		return XBRLResource.class;
	}

	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor xbrl) {
		XBRLValidationReport errs = new XBRLValidationReport(getContainer());
		// Stops after the first relationship whose validation adds an exception.
		for (Iterator<XBRLRelationship> i = getRelationships(); i.hasNext()&&!errs.getExceptions().hasNext();){
			errs.merge(i.next().validate(xbrl));
		}
		return errs;
	}

	@Override
	public boolean isStandardExtendedLink() {
		// Returns false, unlike the presentation and reference links, which return true.
		return false;
	}

	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		return new EmptyCollection<QName>();
	}

	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		return new EmptyCollection<String>();
	}

	


}
