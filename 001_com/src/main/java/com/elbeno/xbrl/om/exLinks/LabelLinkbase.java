package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMAttemptToModifyStandardLabel;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidSequenceOfCharacters;
import com.elbeno.xbrl.adins.efm.errors.EFMInvalidWhiteSpaceCharacter;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionConceptLabelProhibitedInvalidTarget;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionLabelInvalidResource;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * Provides implementation for LabelLinkbase extended link.
 *
 */
public class LabelLinkbase extends XBRLExtendedLink implements Serializable {

	/** Default serialVersionUID. */
	private static final long serialVersionUID = 1999250711063599155L;

	/** Qualified name of label Linkbase Element. */
	public static final QName lbType = new QName("http://www.xbrl.org/2003/linkbase",
			"labelLink", "link");

	/** Saxon structured qualified name of label Linkbase element. */
	public static final StructuredQName sqnLbType = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "labelLink");

	/** Qualified name of label element. */
	public static final QName lbResource = new QName("http://www.xbrl.org/2003/linkbase",
			"label", "link");

	/** Saxon structured qualified name of label element. */
	public static final StructuredQName sqnLbResource = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "label");

	/** Uri of concept-label arc role. */
	public static final String concept_label_arcrole_URI = "http://www.xbrl.org/2003/arcrole/concept-label";
	// -----------------------------------------------------------------------------
	/** Qualified name of the standard label arc. */
	public static final QName standard_arc = new QName("http://www.xbrl.org/2003/linkbase",
			"labelArc", "link");

	/** Role of the standard label linkbase reference. */
	public static final String standard_role_ref = "http://www.xbrl.org/2003/role/labelLinkbaseRef";

	/** URI of the standard label role. */
	public static final String label_role_URI = "http://www.xbrl.org/2003/role/label";

	/** URI of the terse label role. */
	public static final String terse_label_role_URI = "http://www.xbrl.org/2003/role/terseLabel";

	/** URI of the verbose label role. */
	public static final String verbose_label_role_URI = "http://www.xbrl.org/2003/role/verboseLabel";



	/** URI of the positive label role. */
	public static final String positive_label_role_URI = "http://www.xbrl.org/2003/role/positiveLabel";

	/** URI of the positive terse label role. */
	public static final String positive_terse_label_role_URI = "http://www.xbrl.org/2003/role/positiveTerseLabel";

	/** URI of the positive verbose label role. */
	public static final String positive_verbose_label_role_URI = "http://www.xbrl.org/2003/role/positiveVerboseLabel";



	/** URI of the negative label role. */
	public static final String negative_label_role_URI = "http://www.xbrl.org/2003/role/negativeLabel";

	/** URI of the negative terse label role. */
	public static final String negative_terse_label_role_URI = "http://www.xbrl.org/2003/role/negativeTerseLabel";

	/** URI of the negative verbose label role. */
	public static final String negative_verbose_label_role_URI = "http://www.xbrl.org/2003/role/negativeVerboseLabel";



	/** URI of the zero label role. */
	public static final String zero_label_role_URI = "http://www.xbrl.org/2003/role/zeroLabel";

	/** URI of the zero terse label role. */
	public static final String zero_terse_label_role_URI = "http://www.xbrl.org/2003/role/zeroTerseLabel";

	/** URI of the zero verbose label role. */
	public static final String zero_verbose_label_role_URI = "http://www.xbrl.org/2003/role/zeroVerboseLabel";

	
	/** URI of the total label role. */
	public static final String total_label_role_URI = "http://www.xbrl.org/2003/role/totalLabel";

	/** URI of the period start label role. */
	public static final String period_start_label_role_URI = "http://www.xbrl.org/2003/role/periodStartLabel";

	/** URI of the period end label role. */
	public static final String period_end_label_role_URI = "http://www.xbrl.org/2003/role/periodEndLabel";



	/** URI of documentation label role. */
	public static final String documentation_label_role_URI = "http://www.xbrl.org/2003/role/documentation";

	/** URI of definition guidance label role. */
	public static final String definition_guidance_label_role_URI = "http://www.xbrl.org/2003/role/definitionGuidance";

	/** URI of disclosure guidance label role. */
	public static final String disclosure_label_role_URI = "http://www.xbrl.org/2003/role/disclosureGuidance";

	/** URI of presentation guidance label role. */
	public static final String presentation_label_role_URI = "http://www.xbrl.org/2003/role/presentationGuidance";

	/** URI of measurement guidance label role. */
	public static final String measurement_label_role_URI = "http://www.xbrl.org/2003/role/measurementGuidance";

	/** URI of commentary guidance label role. */
	public static final String commentary_label_role_URI = "http://www.xbrl.org/2003/role/commentaryGuidance";

	/** URI of example guidance label role. */
	public static final String example_label_role_URI = "http://www.xbrl.org/2003/role/exampleGuidance";


	// --------------------------------------------------------------------
	transient private Vector<XBRLLabelResource> labelsNoRole = null;
	/**
	 * Explicit null initializers run after the superclass constructor, so every constructor,
	 * including the copy constructors behind clone(), leaves both caches null until readResources
	 * fills them. Being transient, they are also null after deserialization.
	 */
	transient private Hashtable<XBRLRoleType, Vector<XBRLLabelResource>> labelsByRole = null;

	/**
	 * Constructs an empty LabelLinkbase in the given container.
	 * @param dtsc the owning DTSContainer
	 */
	private LabelLinkbase(DTSContainer dtsc) {
		super(dtsc);
	}

	/**
	 * Constructs a new LabelLinkbase for a given DTSBase and container.
	 *
	 * @param parent
	 *            the parent XBRLDocument.
	 * @param owner
	 *            the owner DTSBase.
	 * @throws XBRLInconsistentDTSException
	 */
	public LabelLinkbase(XBRLDocument parent, DTSBase owner)
			throws XBRLInconsistentDTSException {
		super(parent, owner, lbType);
	}

	/**
	 * Constructs a new LabelLinkbase for a given XBRLRoleType.
	 *
	 * @param parent
	 *            the container XBRLDocument.
	 * @param extendLinkRole
	 *            the extended link role
	 */
	public LabelLinkbase(XBRLDocument parent, XBRLRoleType extendLinkRole) {
		super(parent, extendLinkRole, lbType);
	}

	/**
	 * Constructs a LabelLinkbase from a extended label Element in an XBRL
	 * document.
	 * 
	 * @param eLink
	 *            an XMLFragment with labelLink tag.
	 */
	public LabelLinkbase(XMLFragment eLink) {
		super(eLink);
		replace(eLink);
	}

	/**
	 * Private copy constructor.
	 * @param linkbase the linkbase we are copying
	 */
	private LabelLinkbase(LabelLinkbase linkbase) {
		super(linkbase);
	}

	/**
	 * Private copy constructor.
	 * Copies to a DTSContainer.
	 * @param dtsc the target DTSContainer
	 * @param linkbase the linkbase we are copying
	 */
	private LabelLinkbase(DTSContainer dtsc, LabelLinkbase linkbase) {
		super(dtsc, linkbase);
	}

	/**
	 * Performs validation for this link and all its relationships. The report
	 * will contain all exceptions found.
	 * 
	 * @param processor
	 * @return the cumulative validation report
	 *
	 */
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(
			XBRLCoreProcessor processor) {
		XBRLValidationReport report = new XBRLValidationReport(getContainer());

		try {
			// Load labels if necessary
			if ((labelsNoRole == null) || (labelsByRole == null)) {
				// The caches are rebuilt when either one is missing, as after construction,
				// cloning, deserialization or clear().
				readResources();
			}
			if (!isDead()) {
				// The first prohibiting arc with a non-resource target throws and ends the whole
				// try block, so the resource validation below is then skipped.
				XdmSequenceIterator it = getXPath().evaluateList("_rs__link:labelArc[@use=\"prohibited\"]").iterator();
				while (it.hasNext()) {
					XdmNode xpathItem = (XdmNode)it.next();
					NodeInfo nItem = xpathItem.getUnderlyingNode();
					XBRLArc arc = null;
					if (nItem instanceof XBRLArc) {
						// A node that is already an XBRLArc is reused; otherwise a new arc wraps
						// the node for this check only.
						arc = (XBRLArc)nItem; // has cached result
					}
					else {
						arc = new XBRLArc(this, (XMLFragment)nItem, (Integer)null); // not cached
					}
					Iterator oit = arc.getObjectsTo();
					while (oit.hasNext()) {
						XMLFragment toXMLF = (XMLFragment)oit.next();
						// a prohibited label arc must point to a resource
						if (!(toXMLF instanceof XBRLResource)) {
							throw new XBRLValidationExceptionConceptLabelProhibitedInvalidTarget(arc, toXMLF);
						}
					}
				} // end prohibited label test
			}

			//check resources
			for (XBRLLabelResource labelResource : labelsNoRole) {
				labelResource.validate();
			}
			for (Iterator<Vector<XBRLLabelResource>> i = this.labelsByRole.values()
					.iterator(); i.hasNext();) {
				Vector<XBRLLabelResource> v = i.next();
				for (XBRLLabelResource labelResource : v)
					labelResource.validate();
			}

		} catch (XBRLValidationException e) {
			report.addException(e);
		}

		Iterator it = getRelationships();
		while (it.hasNext()) {
			XBRLRelationship rel =  (XBRLRelationship) it.next();
			// Checked before merging, so the first relationship whose report carries exceptions is
			// still merged and later ones are skipped. If the block above already recorded an
			// exception, no relationship is validated at all.
			if (report.getExceptions().hasNext()) { // safety check
				break;
			}
			report.merge(rel.validate(processor));
		}
		return report;
	}

	// READ FRAGMENT
	/**
	 * Reads all label resources from document.
	 * 
	 * @throws XBRLRuntimeException
	 *             if bad labels found
	 */
	public void readResources() {
		// Both caches are replaced on every call, and labels read earlier are dropped.
		labelsNoRole = new Vector<XBRLLabelResource>();
		labelsByRole = new Hashtable<XBRLRoleType, Vector<XBRLLabelResource>>();
		XBRLResource resource;

		XdmSequenceIterator it = getXPath().evaluateList("_rs__link:label").iterator();

		while (it.hasNext()) {
			XdmNode xpathItem = (XdmNode)it.next();
			NodeInfo nItem = xpathItem.getUnderlyingNode();
			Class clazz = getResourceClass(nItem);
			// returns a label resource or something else if not well formed
			resource = getContainer().cacheResource(this, nItem,clazz);
			if (resource instanceof XBRLLabelResource) {
				XBRLRoleType role = ((XBRLLabelResource) resource).getRoleType();

				if (role == null) {
					// Labels without a role get their own list, since Hashtable rejects a null
					// key.
					labelsNoRole.add((XBRLLabelResource) resource);
				}
				else {
					Vector<XBRLLabelResource> v = labelsByRole.get(role);

					if (v == null) {
						v = new Vector<XBRLLabelResource>();
						labelsByRole.put(role, v);
					}

					v.add((XBRLLabelResource) resource);
				}
			}
			else {
				// found some other resource to add to this linkbase, throw XBRLRuntimeException
				String documentURI = null;

				// Without a parent XBRL document, the message uses a fixed placeholder text
				// instead of a URI.
				if (getParentXBRL() != null) {
					documentURI = getContainerDocumentURI().toString();
				}

				if (documentURI == null) {
					documentURI = "Document has no URI";
				}

				// Thrown in the middle of the loop, so both caches stay partly filled with the
				// labels read so far.
				throw new XBRLRuntimeException(
					"Resource in document " + documentURI.toString() + " is not label resource " + resource.getNodeName().toString(),
					new XBRLValidationExceptionLabelInvalidResource(documentURI, resource));
			}
		} // end 1st loop

		// add id to documents idMap for other resources
		it = getXPath().evaluateList("*[@_rs__xlink:type='resource']").iterator();
		DTSContainer dtsc = getContainer();
		while (it.hasNext()) {
			// Only this second pass checks for a stop request. The label caches are already
			// complete when it returns early.
			if (getContainer().shouldStop()) {
				return;
			}
			XdmNode xpathItem = (XdmNode)it.next();
			// skip label resources
			QName qname = XMLTools.javaxQName(xpathItem.getNodeName());
			// link:label elements were cached in the first pass. Other resources are cached here
			// as plain XBRLResource and their ids are registered.
			if (!lbResource.equals(qname)) {
				resource = dtsc.cacheResource(this, xpathItem.getUnderlyingNode(), XBRLResource.class); // can't make assumptions about class type
				getParentDocument().addIdOfElement(resource);
			}
		} // end while
	}

	/**
	 * Gets Labels for a given role.
	 * 
	 * @param role
	 *            the label role to get resources of.
	 * @return an Iterator of XBRLResources with the given role
	 */
	public Iterator<XBRLLabelResource> getLabelsForRole(XBRLRoleType role)
			throws XBRLValidationException {
		// This loads lazily, but only labelsByRole is checked here.
		if (labelsByRole == null) {
			readResources();
		}

		Vector<XBRLLabelResource> v = labelsByRole.get(role);

		// A role with no labels yields an empty iterator, never null.
		if (v == null) {
			v = new Vector<XBRLLabelResource>();
		}

		return v.iterator();
	}

	/**
	 * Returns the static type of this linkbase (a constant).
	 */
	public QName getStaticLinkbaseType() {
		return lbType;
	}

	/**
	 * Gets the extended link type name. Used in exception messages.
	 */
	public String getExtendedLinkTypeName() {
		return Messages.getString("LabelLinkbaseTypeName"); //$NON-NLS-1$
	}

	/**
	 * Validates a new Relationship.
	 */
	protected XBRLValidationReport validateNewRelationship(
			XBRLRelationship relationship) {
		return getContainer().getLRRAndRelationshipsConstraintsChecker()
				.validateRelationship(this, relationship);
	}

	/**
	 * Performs basic Extended Link validation.
	 */
	protected XBRLValidationReport validateExtendedLink(
			XBRLCoreProcessor processor) {
		XBRLValidationReport report = super.validateExtendedLink(processor);

		Iterator it = GeneralIterable.asIterator(getLocators()).iterator();

		while (it.hasNext()) {
			XBRLLocator loc = (XBRLLocator) it.next();

			// Each non-standard locator adds its own exception; the loop does not stop at the
			// first one.
			if (!loc.isStandardLoc()) {
				XBRLValidationException exception = new XBRLNotStandardLocatorInExtendedLink(
						loc.getNodeName(), lbType);
				report.addException(exception);
			}
		}

		return report;
	}

	@Override
	protected XBRLValidationReport validateExtendedLinkEFM(
			EFMProcessor processor) {
		/*
		 * For label linkbases outside the standard taxonomies:
		 * - documentation labels must not label concepts from standard documents
		 *   and must not have leading or trailing white space;
		 * - other labels must not exceed 510 characters, must not start or end
		 *   with white space, must not contain two consecutive white space
		 *   characters and must not contain "<", "&lt;", "&#60;" or "&#x3C".
		 */

		XBRLValidationReport report = new XBRLValidationReport(getContainer());

		XBRLRoleType xbrlRoleType = getContainer().getStaticRoleTypeByURI(documentation_label_role_URI);

		// Labels in standard documents are not checked, but the superclass EFM validation below
		// runs either way.
		if (!processor.isStandard(this.getContainerDocumentURI())) {
			Iterator it = GeneralIterable.asIterator(getResources()).iterator();

			while (it.hasNext()) {
				XBRLResource res = (XBRLResource) it.next();

				// check for attempt to modify standard label
				if (xbrlRoleType.equals(res.getRoleType())) {
					Iterator rit = GeneralIterable.asIterator(res.getToRelationships()).iterator();

					while (rit.hasNext()) {
						XBRLRelationship rel = (XBRLRelationship) rit.next();
						XMLFragment from = rel.getFrom();

						// This is the source of a relationship that ends at this label. A source
						// in a standard document produces one exception per relationship.
						if (processor.isStandard(from.getContainerDocumentURI())) {
							EFMAttemptToModifyStandardLabel exception = new EFMAttemptToModifyStandardLabel(res,
									from);
							report.addException(exception);
						}
					}

					// make sure that documentation labels DON'T have any leading or trailing white space
					String label = res.getStringValue();

					// An empty documentation label is not checked. For a one-character white space
					// label, both tests fire at index 0.
					if (label.length() > 0) {

						if (EFMProcessor.isXMLWhiteSpace(label.charAt(0))) {
							EFMInvalidWhiteSpaceCharacter exception = new EFMInvalidWhiteSpaceCharacter(res, 0);
							report.addException(exception);
						}

						int ix = label.length() - 1;

						if (EFMProcessor.isXMLWhiteSpace(label.charAt(ix))) {
							EFMInvalidWhiteSpaceCharacter exception = new EFMInvalidWhiteSpaceCharacter(res, ix);
							report.addException(exception);
						}
					}
				}
				else {
					// check labels for illegal sequences of characters
					String label = res.getStringValue();
					// With US-ASCII each non-ASCII character becomes a single replacement byte, so
					// this length counts one byte per character.
					byte[] labelBytes = label.getBytes(Charset.forName("US-ASCII"));

					if (labelBytes.length > 510) { // this may not catch all multi-byte characters
						// At most one length exception per label, and its position is fixed at 510
						// rather than pointing at a character.
						EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,510, "label text is larger than 510 characters");
						report.addException(exception);
					}

					int labelLen = label.length();
					boolean doubleWhiteSpace = false;

					for (int ix = 0; ix < labelLen; ix++) {
						char ch = label.charAt(ix);

						// white space tests
						if (EFMProcessor.isXMLWhiteSpace(ch)) {

							if (doubleWhiteSpace == true) {
								// The flag stays set while white space continues, so "a   b"
								// reports doubles at indexes 2 and 3. The double test runs before
								// the edge test, so in "a  " the final space is reported as a
								// double at index 2, not as trailing.
								EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,ix, "two whitespace characters");
								report.addException(exception);
							}
							else if ((ix == 0) || (ix == (labelLen - 1))) {
								EFMInvalidWhiteSpaceCharacter exception = new EFMInvalidWhiteSpaceCharacter(res, ix);
								report.addException(exception);
							}
							else {
								doubleWhiteSpace = true;
							}
						}
						else {
							doubleWhiteSpace = false;
						}

						// illegal character tests
						if (ch == '&') {
							// This is a prefix match on the rest of the label, so "a&lt;b" is
							// reported at index 1. "&#x3C" is matched without a trailing
							// semicolon.
							if (label.substring(ix).startsWith("&lt;")) {
								EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,ix, "&lt;");
								report.addException(exception);
							}
							else if (label.substring(ix).startsWith("&#60;")) {
								EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,ix, "&#60;");
								report.addException(exception);
							}
							else if (label.substring(ix).startsWith("&#x3C")) {
								EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,ix, "&#x3C");
								report.addException(exception);
							}
						}
						else if (ch == '<') {
							// A literal '<' is reported at every occurrence, independent of the
							// white space tests above.
							EFMInvalidSequenceOfCharacters exception = new EFMInvalidSequenceOfCharacters(res,ix, "<");
							report.addException(exception);
						}
					}
				}
			}
		}

		// call super's version.
		XBRLValidationReport spr = super.validateExtendedLinkEFM(processor);
		report.merge(spr);
		return report;
	}

	/**
	 * Gets the Resource Class for the given node.
	 */
	public Class<? extends XBRLResource> getResourceClass(NodeInfo node) {
		// Every node maps to XBRLLabelResource regardless of its element name, and readResources
		// relies on this.
		return XBRLLabelResource.class;
	}

	/**
	 * Returns the flag indicating that URI of its elements is the namespace
	 * URI of the standard schema.
	 * 
	 * @return "true" if URI of its elements is the namespace URI of the
	 *         standard schema, "false" otherwise
	 */
	public boolean isStandardExtendedLink() {
		return true;
	}

	/**
	 * Returns a collection of the names of resources defined by the standards
	 * that can be contained in this extended link.
	 * 
	 * @return collection containing defined resources names
	 */
	public Collection<QName> getStandardResourceNodeNames() {
		Vector<QName> rnames = new Vector<QName>();

		rnames.add(lbResource);

		return rnames;
	}

	/**
	 * Returns a collection of the roles defined by the standards for the
	 * resources contained in this extended link.
	 * 
	 * @return collection containing defined roles
	 */
	public Collection<String> getStandardDefinedRolesOnResources() {
		// A new list is built on every call, holding 22 roles with documentation among them.
		List<String> roles = new LinkedList<String>();

		roles.add(label_role_URI);
		roles.add(terse_label_role_URI);
		roles.add(verbose_label_role_URI);
		roles.add(positive_label_role_URI);
		roles.add(positive_terse_label_role_URI);
		roles.add(positive_verbose_label_role_URI);
		roles.add(negative_label_role_URI);
		roles.add(negative_terse_label_role_URI);
		roles.add(negative_verbose_label_role_URI);
		roles.add(zero_label_role_URI);
		roles.add(zero_terse_label_role_URI);
		roles.add(zero_verbose_label_role_URI);
		roles.add(total_label_role_URI);
		roles.add(period_start_label_role_URI);
		roles.add(period_end_label_role_URI);
		roles.add(documentation_label_role_URI);
		roles.add(definition_guidance_label_role_URI);
		roles.add(disclosure_label_role_URI);
		roles.add(presentation_label_role_URI);
		roles.add(measurement_label_role_URI);
		roles.add(commentary_label_role_URI);
		roles.add(example_label_role_URI);
		return roles;
	}

	/** Clears the content of this object. */
	public void clear() throws Throwable {
		// Setting the caches to null makes the next validation or getLabelsForRole call reload
		// them from the document.
		if (labelsByRole != null) {
			labelsByRole.clear();
			labelsByRole = null;
		}

		if (labelsNoRole != null) {
			labelsNoRole.clear();
			labelsNoRole = null;
		}

		super.clear();
	}

	/**
	 * Clones this label Linkbase. All content is copied to the
	 * new Linkbase. Clones to anywhere in the same Container.
	 */
	public LabelLinkbase clone() {
		return new LabelLinkbase(this);
	}

	/**
	 * Clones this label Linkbase. All content is copied to the
	 * new Linkbase. Clones to another DTS Container.
	 */
	public LabelLinkbase clone(DTSContainer dtsc) {
		return new LabelLinkbase(dtsc, this);
	}

}
