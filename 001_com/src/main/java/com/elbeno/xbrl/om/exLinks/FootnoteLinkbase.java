/*
 * Models a footnote extended link (link:footnoteLink) and the checks run on it. The constructors
 * pass their arguments to XBRLExtendedLink, and the fragment constructor then also calls replace
 * with the same fragment. Validation is built in layers. validateExtendedLink adds a
 * standard-locator check to the inherited checks. validateExtendedLinkEFM adds filing-rule checks
 * on child elements, footnote resources, locators and arcs. Relationships are validated one at a
 * time until the first exception appears. New relationships are handed to the container's LRR and
 * relationships constraints checker.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMFootnoteLinkExtraElementsError;
import com.elbeno.xbrl.adins.efm.errors.EFMFootnoteResourceNotConnected;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidArcroleOnFootnoreArc;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidHrefOnLoc;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidRoleOnFootnote;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidRoleOnLoc;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmValue;

public class FootnoteLinkbase extends XBRLExtendedLink {

	private static final long serialVersionUID = 5844781209925062458L;



	/**
	 * Element name returned by getStaticLinkbaseType, passed to the superclass constructors and
	 * quoted in the non-standard-locator exception.
	 */
	public static final QName lbType = new QName("http://www.xbrl.org/2003/linkbase","footnoteLink","link");

	/**
	 * Same name for Saxon; StructuredQName takes prefix, URI, local name, while QName takes URI,
	 * local name, prefix.
	 */
	public static final StructuredQName sqnLbType = new StructuredQName(
			"link","http://www.xbrl.org/2003/linkbase","footnoteLink");

	public static final  QName lbResource = new QName("http://www.xbrl.org/2003/linkbase",
			"footnote","link");
	
	public static final String fact_footnote_arcrole_URI = "http://www.xbrl.org/2003/arcrole/fact-footnote";

	public static final QName standard_arc = new QName("http://www.xbrl.org/2003/linkbase",
			"footnoteArc","link");

	/**
	 * The single role returned by getStandardDefinedRolesOnResources; the EFM role check compares
	 * against the same string written inline.
	 */
	public static final String footnote_role_URI = "http://www.xbrl.org/2003/role/footnote";


	private FootnoteLinkbase(DTSContainer container) {
		super(container);
	}

	public FootnoteLinkbase(XMLFragment linked) {
		super(linked);
		this.replace(linked);
	}

	private FootnoteLinkbase(FootnoteLinkbase model) {
		super(model);
	}

	private FootnoteLinkbase(DTSContainer container, FootnoteLinkbase model) {
		super(container, model);
	}

	@Deprecated
	public FootnoteLinkbase(XBRLDocument document, DTSBase owner) throws XBRLInconsistentDTSException {
		super(document, owner, lbType);
	}

	public FootnoteLinkbase(XBRLDocument document, XBRLRoleType owner) {
		super(document, owner, lbType);
	}


	/**
	 * The loop condition is tested before each relationship, so validation stops after the first
	 * relationship whose report adds an exception. For relationships A (failing) and B, only A is
	 * validated. With no relationships the report is empty.
	 */
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(XBRLCoreProcessor processor) {
		XBRLValidationReport vr = new XBRLValidationReport(this.getContainer());
		Iterator<XBRLRelationship> j = this.getRelationships();
		while (j.hasNext() && !vr.getExceptions().hasNext()) {
			vr.merge(j.next().validate(processor));
		}
		return vr;
	}

	public QName getStaticLinkbaseType() {
		return lbType;
	}

	public String getExtendedLinkTypeName() {
		return Messages.getString("FootnoteLinkbaseTypeName"); 
	}


	protected XBRLValidationReport validateNewRelationship(XBRLRelationship new_relationship) {
		return getContainer().getLRRAndRelationshipsConstraintsChecker().validateRelationship(this, new_relationship);
	}

	/**
	 * Every resource node maps to the plain XBRLResource class; the node is not inspected.
	 */
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node) {
		return XBRLResource.class;
	}

	
	
	@Override
	protected XBRLValidationReport validateExtendedLink(XBRLCoreProcessor processor) {
		// Starts from the inherited report and adds one exception per locator that is not a
		// standard loc.
		XBRLValidationReport vr = super.validateExtendedLink(processor);
		for (XBRLLocator loc : GeneralIterable.asIterator(this.getLocators())) {
			if (!loc.isStandardLoc()) {
				vr.addException(new XBRLNotStandardLocatorInExtendedLink(loc.getNodeName(), lbType));
			}
		}
		return vr;
	}
	
	@Override
	protected XBRLValidationReport validateExtendedLinkEFM(EFMProcessor processor) {
		XBRLValidationReport vr = super.validateExtendedLinkEFM(processor);
		// The XPath selects child elements named other than link:loc, link:footnote or
		// link:footnoteArc. Any match yields a single error that carries all the matches. Dead
		// links skip this check.
		if (!isDead()) {
			XdmValue xv = getXPath().evaluateList("*" +
					"[not(node-name(.) eq QName(\"http://www.xbrl.org/2003/linkbase\",\"loc\")) " +
					"and not(node-name(.) eq QName(\"http://www.xbrl.org/2003/linkbase\",\"footnote\"))  " +
					"and not(node-name(.) eq QName(\"http://www.xbrl.org/2003/linkbase\",\"footnoteArc\"))]");
			if (xv.size() > 0) {
				vr.addException(new EFMFootnoteLinkExtraElementsError(xv));
			}
		}
		for (XBRLResource xr : GeneralIterable.asIterator(this.getResources())) {
			if (!xr.isDead()) {
				XBRLRoleType rt = xr.getRoleType();
				// A resource with no role type fails just as one with a different role URI does.
				if ((rt == null) || (!"http://www.xbrl.org/2003/role/footnote".equals(rt.getRoleAndArcroleURI()))) {
					vr.addException(new EFMInvalidRoleOnFootnote(xr));
				}
				XdmValue xv = xr.getXPath().evaluateList("*");
				// Content means non-empty text or at least one child element. An empty footnote
				// skips both the connection check and the HTML check.
				if (!xr.getStringValue().isEmpty() || xv.size() > 0) {
					Iterator<XBRLRelationship> rs = xr.getToRelationships();
					// A footnote with content needs at least one incoming relationship, for
					// example a fact-footnote arc pointing at it.
					if (!rs.hasNext()) {
						vr.addException(new EFMFootnoteResourceNotConnected(xr));
					}
					vr.merge(processor.validateTextIsProperHTML(xr));
				}
			}
		}

		for (XBRLLocator xl : GeneralIterable.asIterator(this.getLocators())) {
			String role = xl.getRole();
			// A locator with no role passes; any other role than the link role is reported.
			if ((role != null) && (!"http://www.xbrl.org/2003/role/link".equals(role))) {
				vr.addException(new EFMInvalidRoleOnLoc(xl));
			}
			// The href must be a same-document fragment: "#f1" passes, while "other.xml#f1" is
			// reported.
			if (!xl.getHRef().toString().startsWith("#")) {
				vr.addException(new EFMInvalidHrefOnLoc(xl));
			}
			
		}
		for (XBRLRelationship xr : GeneralIterable.asIterator(this.getRelationships())) {
			XBRLArcroleType at = xr.getArcroleType();
			// Arcroles that are neither static nor standard according to the processor are
			// reported per relationship.
			if (!at.isStatic() && !processor.isStandard(at.getHRefURI())) {
				vr.addException(new EFMInvalidArcroleOnFootnoreArc(xr));
			}
		}
		return vr;
	}

	/**
	 * Unlike the formula and generic links, this type reports itself as standard.
	 */
	public boolean isStandardExtendedLink() {
		return true;
	}

	public Collection<QName> getStandardResourceNodeNames() {
		// A new Vector is built on each call, so callers may modify it without affecting other
		// callers.
		Vector<QName> v = new Vector<QName>();
		v.add(lbResource);
		return v;
	}

	public Collection<String> getStandardDefinedRolesOnResources() {
		Vector<String> v = new Vector<String>();
		v.add(footnote_role_URI);
		return v;
	}

	@Override
	public void clear() throws Throwable {
		super.clear();
	}

	@Override
	public FootnoteLinkbase clone() {
		// Copy constructor; clone(container) binds the copy to the given container instead.
		return new FootnoteLinkbase(this);
	}

	@Override
	public FootnoteLinkbase clone(DTSContainer container) {
		return new FootnoteLinkbase(container, this);
	}

}
