package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMDefinitionArcMissingOrder;
import com.elbeno.xbrl.adins.efm.errors.EFMNotAllMustHaveClosedTrue;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

/**
  * Definition linkbases are used to define relationships between concepts, such as requires-element,
  * general-special, essence-alias and similar-tuples relationships, and the dimensional relationships.
  */


public class DefinitionLinkbase extends XBRLExtendedLink {

//((((((((((BEGIN::OBJECT SECTION
	private static final long serialVersionUID = -4192143259341659869L;

//}}}}}}}}}}END::OBJECT SECTION

//((((((((((BEGIN::STATIC SECTION
	/**
	 * The requires-element arcrole URI.
	 */
	public static final String requires_element_arcrole_URI = "http://www.xbrl.org/2003/arcrole/requires-element"; //$NON-NLS-1$

	/**
	 * The general-special arcrole URI.
	 */
	public static final String general_special_arcrole_URI = "http://www.xbrl.org/2003/arcrole/general-special"; //$NON-NLS-1$
	
	/**
	 * The essence-alias arcrole URI.
	 */
	public static final String essence_alias_arcrole_URI = "http://www.xbrl.org/2003/arcrole/essence-alias"; //$NON-NLS-1$
	
	/**
	 * The similar-tuples arcrole URI.
	 */
	public static final String similar_tuples_arcrole_URI = "http://www.xbrl.org/2003/arcrole/similar-tuples"; //$NON-NLS-1$

	/**
	 * Content type.
	 * @see #getStaticLinkbaseType()
	 */
	public static final QName lbType = new QName("http://www.xbrl.org/2003/linkbase", "definitionLink", "link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * {@link #lbType} as {@link StructuredQName} instance
	 */
	public final static StructuredQName sqnLbType = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "definitionLink"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/** Container's standard arc QName. */
	public static final QName standard_arc = new QName("http://www.xbrl.org/2003/linkbase", "definitionArc", "link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/**
	 * Container's standard role reference.
	 */
	public static final String standard_role_ref= "http://www.xbrl.org/2003/role/definitionLinkbaseRef"; //$NON-NLS-1$
//}}}}}}}}}}END::STATIC SECTION


//(((((((((BEGIN::CONSTRUCTOR SECTION
	/** Private for safety reasons. */
	private DefinitionLinkbase(DTSContainer container){
		super(container);
	}

	/**
	 * Creates an empty - and not owned - definition linkbase container.
	 *
	 * @param linkbase An existing definition container source.
	 */
	public DefinitionLinkbase(XMLFragment linkbase) {
		super(linkbase);
		replace(linkbase);
	}

	/**
	 * Creates an empty definition linkbase, which will be attached to <b>base</b>, using specified XLink type.
	 *
	 * @param document The containing document instance.
	 * @param base The concept to which this definition container will belong.
	 * @throws XBRLInconsistentDTSException When <b>base</b> or <b>document</b> is null.
	 */
	public DefinitionLinkbase(XBRLDocument document, DTSBase base) throws XBRLInconsistentDTSException {
		super(document, base, lbType);
	}

	/**
	 * Creates an empty not package related standardExtendedLinkName extended link containing document.
	 *
	 * @param document The containing document instance.
	 * @param packageRoleID A role ID of the containing package.
	 */
	public DefinitionLinkbase(final XBRLDocument document, final XBRLRoleType packageRoleID) {
		super(document, packageRoleID, lbType);
	}

	/**
	 * Creates a existing definition linkbase container's copy - unrooted and not owned - from existing one.
	 * This is like the "copy-constructor".
	 * @param linkbase the linkbase (definition) to be copied.
	 */
	private DefinitionLinkbase(DefinitionLinkbase linkbase){
		super(linkbase);
	}

	/**
	 * Duplicates <b>linkbase</b>.
	 *
	 * @param container The duplication handler.
	 * @param linkbase To be duplicated linkbase.
	 */
	private DefinitionLinkbase(DTSContainer container, DefinitionLinkbase linkbase){
		super(container, linkbase);
	}
//}}}}}}}}}}END::CONSTRUCTOR SECTION


	/**
	 * Linkbase type.
	 *
	 * @return The linkbase's type QName.
	 */
	@Override
	public QName getStaticLinkbaseType() {
		return lbType;
	}

	/**
	 * @return The linkbase's readable type name.
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getExtendedLinkTypeName()
	 */
	@Override
	public String getExtendedLinkTypeName() {
		return Messages.getString("DefinitionLinkbaseTypeName"); //$NON-NLS-1$
	}

	/**
	 * Extended link and all it's relationships validation.
	 *
	 * @return a report containing errors and warnings from validation,
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#extendedLinkAndRelationshipsValidation(XBRLCoreProcessor)
	 */
	@Override
	protected XBRLValidationReport extendedLinkAndRelationshipsValidation(final XBRLCoreProcessor processor) {
		final XBRLValidationReport report = new XBRLValidationReport(getContainer());
		//Validate each relationship.
		Iterator<XBRLRelationship> iRelationships = getRelationships();
		// The loop stops at the first relationship whose validation leaves any exception in the
		// report; the rest are not validated.
		while(iRelationships.hasNext() && !report.getExceptions().hasNext()) {
			XBRLRelationship relationship = iRelationships.next();
			XBRLValidationReport rRep = relationship.validate(processor);
			report.merge(rRep);
		}
		return report;
	}

	/**
	 * Validates if a relationship can be added to this linkbase, using implementation specific rules.
	 *
	 * @param relationship To be added network.
	 * @return The constraints checker's report for <b>relationship</b>.
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#validateNewRelationship(com.elbeno.xbrl.om.exLinks.XBRLRelationship)
	 */
	@Override
	protected XBRLValidationReport validateNewRelationship(final XBRLRelationship relationship) {
		// Relationship rules come from the container's constraints checker; this link adds none of
		// its own.
		return getContainer().getLRRAndRelationshipsConstraintsChecker().validateRelationship(this, relationship);
	}

	/**
	 * Predicate who determines what XBRLResource represents resources of this link.
	 *
	 * @param resource Resources sample.
	 * @return The implementation class for resources.
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getResourceClass(NodeInfo)
	 */
	@Override
	public Class<? extends XBRLResource> getResourceClass(NodeInfo resource) {
		return XBRLResource.class;
	}

//(((((((((BEGIN::VALIDATION SECTION
	/**
	 * Tests if Extended link definition and identity are valid.
	 * <ul>
	 * <li>Implementation test that all locator elements are easy to recognize.</li>
	 * </ul>
	 *
	 * @return A <code>non-null XBRLValidationReport</code> with {@link XBRLValidationException}s found after validation.
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#validateExtendedLink(com.elbeno.xbrl.om.XBRLCoreProcessor)
	 */
	@Override
	protected XBRLValidationReport validateExtendedLink(final XBRLCoreProcessor processor) {
		// Start reporting.
		XBRLValidationReport report = super.validateExtendedLink(processor);

		// Every non-standard locator is reported, and the findings from super are kept.
		for(final XBRLLocator loc : GeneralIterable.asIterator(getLocators())) {
			if(!loc.isStandardLoc()) {
				report.addException(new XBRLNotStandardLocatorInExtendedLink(loc.getNodeName(), lbType));
			}
		}
		return report;
	}
	
	/**
	 * Partial EFM validation.
	 *
	 * @return A <code>non-null XBRLValidationReport</code> with {@link XBRLValidationException}s found after validation.
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#validateExtendedLinkEFM(EFMProcessor)
	 */
	@Override
	protected XBRLValidationReport validateExtendedLinkEFM(EFMProcessor processor) {
		
		// Findings from the base EFM validation are merged first.
		XBRLValidationReport comp = new XBRLValidationReport(getContainer());
		comp.merge(super.validateExtendedLinkEFM(processor));

		// The order and notAll rules apply only to links whose document is not a standard one.
		if(!processor.isStandard(this.getContainerDocumentURI())){
			try {	
				// A live definition arc must have an order attribute.
				for(final XMLFragment a : GeneralIterable.asIterator(getArcs())) {
					// Dead arcs are exempt. Only the presence of order is checked, not its value.
					if(!a.isDead() && !a.getXPath().evaluateBoolean("exists(@order)")) { //$NON-NLS-1$
						comp.addException(new EFMDefinitionArcMissingOrder(a));
					}
				}
				try{
					// A notAll relationship must not be closed.
					XBRLArcroleType ameta = getContainer().getArcroleType(XDTProcessor.notAll_arcrole_URI).get(0);
					for(final XBRLRelationship rel : GeneralIterable.asIterator(getRelationships())) {
						// Relationships with any other arcrole type are skipped; equality with
						// that first notAll type decides.
						if(rel.getArcroleType().equals(ameta)) {
							// A notAll relationship is reported when it is closed.
							if(XDTProcessor.isClosed(rel)){
								comp.addException(new EFMNotAllMustHaveClosedTrue(rel));
							}
						}
					}
				}catch(IndexOutOfBoundsException e) {
					// No notAll arcrole defined.
				}
			} catch(XBRLValidationException e) {
				// An XPath failure stops the order check and, because it shares this try, also
				// skips the notAll check. The failure is added to the report.
				comp.addException(e);
			}
		}

		return comp;
	}

//}}}}}}}}}}END::VALIDATION SECTION

	/**
	 * @return True, always.
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#isStandardExtendedLink()
	 */
	@Override
	public boolean isStandardExtendedLink() {
		return true;
	}

	/**
	 * A collection of xlink:resource allowed node names.
	 *
	 * @return this linkbase allowed xlink:resource(s) local names.
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getStandardResourceNodeNames()
	 */
	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		// A new empty collection on every call, so definition links accept no resource node names.
		return new EmptyCollection<QName>();
	}

	/**
	 * @return Empty - this linkbase does not put constraints on roles of it's resources.
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getStandardDefinedRolesOnResources()
	 */
	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		return new EmptyCollection<String>();
	}

	/**
	 * Clears this linkbase.
	 */
	@Override
	public void clear() throws Throwable {
		super.clear();
	}

	/**
	 * Duplicates this linkbase into a new not-owned linkbase identical with this one.
	 *
	 * @return The duplicate of this linkbase.
	 */
	@Override
	public DefinitionLinkbase clone() {
		// The copy is neither rooted nor owned; clone(DTSContainer) places the duplicate in a
		// container.
		return new DefinitionLinkbase(this);
	}

	/**
	 * Duplicates this linkbase into <b>container</b>.
	 *
	 * @param container The container that will hold duplicate.
	 * @return The duplicate of this linkbase.
	 */
	@Override
	public DefinitionLinkbase clone(DTSContainer container) {
		return new DefinitionLinkbase(container, this);
	}	
}
