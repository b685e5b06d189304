package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.adins.efm.EFMProcessor;
import com.elbeno.xbrl.adins.efm.errors.EFMCalculationArcMissingOrder;
import com.elbeno.xbrl.adins.efm.errors.EFMCalculationPeriodTypeMismatch;
import com.elbeno.xbrl.adins.efm.errors.EFMCalculationWeightValueError;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLNotStandardLocatorInExtendedLink;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.EmptyCollection;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

/**
 * A class representing a "hyper tree" structure used to define arithmetic relationships among concepts. The set of XBRL relationships that form an arithmetic relationship are
 * representing as an arithmetic relationship. The arithmetic relationship describes the arithmetic network resulting from grouping the relationships defined by the summation
 * relationship.
 *
 */
public class CalculationLinkbase extends XBRLExtendedLink {

	// ((((((((((BEGIN::OBJECT SECTION
	private static final long serialVersionUID = 102432265519547190L;

	// }}}}}}}}}}END::OBJECT SECTION
	// ((((((((((BEGIN::STATIC SECTION
	/**
	 * The arcrole URI designating the relationship consisting of the parent item and the contributing item linked by the arc.
	 */
	public static final String summation_item_arcrole_URI = "http://www.xbrl.org/2003/arcrole/summation-item"; //$NON-NLS-1$

	/**
	 * Content type.
	 * 
	 * @see #getStaticLinkbaseType()
	 */
	public static final QName lbType = new QName("http://www.xbrl.org/2003/linkbase", "calculationLink", "link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * {@link #lbType} as {@link StructuredQName} instance
	 */
	public final static StructuredQName sqnLbType = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "calculationLink"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Container's standard arc QName. */
	public static final QName standard_arc = new QName("http://www.xbrl.org/2003/linkbase", "calculationArc", "link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Summation-item weight attribute. */
	public static final QName weight = new QName("weight"); //$NON-NLS-1$

	/**
	 * Container's standard role reference.
	 */
	public static final String standard_role_ref = "http://www.xbrl.org/2003/role/calculationLinkbaseRef"; //$NON-NLS-1$

	// }}}}}}}}}}END::STATIC SECTION
	// (((((((((BEGIN::CONSTRUCTOR SECTION
	/** Private for safety reasons. */
	private CalculationLinkbase(DTSContainer container) {
		super(container);
	}

	/**
	 * Creates an empty - and not owned - calculation linkbase container.
	 *
	 * @param linkbase An existing calculation container source.
	 */
	public CalculationLinkbase(XMLFragment linkbase) {
		super(linkbase);
		replace(linkbase);
	}

	/**
	 * Creates an empty calculation linkbase, which will be attached to <b>base</b>, using specified XLink type.
	 *
	 * @param document The containing document instance.
	 * @param base The concept to which this calculation container will belong.
	 *
	 * @throws XBRLInconsistentDTSException When <b>base</b> or <b>document</b> is null.
	 */
	public CalculationLinkbase(XBRLDocument document, DTSBase base) throws XBRLInconsistentDTSException {
		super(document, base, lbType);
	}

	/**
	 * Creates an empty not package related standardExtendedLinkName extended link containing document.
	 *
	 * @param document The containing document instance.
	 * @param packageRoleID A role ID of the containing package.
	 */
	public CalculationLinkbase(XBRLDocument document, XBRLRoleType packageRoleID) {
		super(document, packageRoleID, lbType);
	}

	/**
	 * Creates a existing calculation linkbase container's copy - unrooted and not owned - from existing one. This is like the "copy-constructor".
	 *
	 * @param linkbase the linkbase (calculation) to be copied.
	 */
	private CalculationLinkbase(CalculationLinkbase linkbase) {
		super(linkbase);
	}

	/**
	 * Duplicates <b>linkbase</b>.
	 *
	 * @param container The duplication handler.
	 * @param linkbase To be duplicated linkbase.
	 */
	private CalculationLinkbase(DTSContainer container, CalculationLinkbase linkbase) {
		super(container, linkbase);
	}

	/**
	 * @return The linkbase's type QName.
	 */
	@Override
	public QName getStaticLinkbaseType() {
		return lbType;
	}

	/**
	 * @return A name identifying this type of the extended link.
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getExtendedLinkTypeName()
	 */
	@Override
	public String getExtendedLinkTypeName() {
		return Messages.getString("CalculationLinkbaseTypeName"); //$NON-NLS-1$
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
		// Validate each relationship.
		Iterator<XBRLRelationship> iRelationships = getRelationships();
		// Every relationship is validated, so failures in relationships 2 and 5 are all reported.
		while(iRelationships.hasNext()) {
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
	protected XBRLValidationReport validateNewRelationship(XBRLRelationship relationship) {
		// Relationship rules come from the container's constraints checker; this link adds none of
		// its own.
		return getContainer().getLRRAndRelationshipsConstraintsChecker().validateRelationship(this, relationship);
	}

	/**
	 * @param arc Calculation arc.
	 * @return Arc summation weight.
	 */
	public static double getWeight(XBRLRelationship arc) {
		// The weight is read from an unqualified attribute named "weight", so "-1" gives -1.0.
		// Double.valueOf throws NumberFormatException for non-numeric text and
		// NullPointerException when the value is null.
		return Double.valueOf(arc.getAttributeValue(new QName("", weight.getLocalPart()))); //$NON-NLS-1$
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
	protected XBRLValidationReport validateExtendedLink(XBRLCoreProcessor processor) {
		// Start reporting.
		XBRLValidationReport report = super.validateExtendedLink(processor);

		// Every non-standard locator is reported, not just the first, and the findings from super
		// are kept.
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

		// Findings from the base EFM validation are merged first, so they come before this link's
		// own.
		XBRLValidationReport comp = new XBRLValidationReport(getContainer());
		comp.merge(super.validateExtendedLinkEFM(processor));

		// The arc and period-type rules apply only to links whose document is not a standard one.
		if(!processor.isStandard(getContainerDocumentURI())) {
			try {
				// Calculation arcs need an order and a weight of 1 or -1.
				for(final XMLFragment a : GeneralIterable.asIterator(getArcs())) {
					// Only the presence of order is checked; any value passes.
					if(!a.getXPath().evaluateBoolean("exists(@order)")) { //$NON-NLS-1$
						comp.addException(new EFMCalculationArcMissingOrder(a));
					}
					// A missing weight counts as 1.0. Only 1 and -1 pass, so 0, 0.5 or 2 are
					// reported.
					if(Math.abs(a.getXPath().evaluateNumber("if (exists(@weight)) then @weight else 1.0").doubleValue()) != 1.0) { //$NON-NLS-1$
						comp.addException(new EFMCalculationWeightValueError(a));
					}
				}
			} catch(XBRLValidationException e) {
				// An XPath failure stops the checks on the remaining arcs and is itself reported.
				// The period-type check below still runs.
				comp.addException(e);
			}
			// Both ends of a relationship must have the same period type.
			for(final XBRLRelationship rel : GeneralIterable.asIterator(getRelationships())) {
				// An end that is not an item keeps a null period type.
				XBRLItem.PeriodType pparent = null;
				XMLFragment parent = rel.getFrom();
				if(parent instanceof XBRLItem) {
					pparent = ((XBRLItem)parent).getPeriodType();
				}
				XBRLItem.PeriodType pchild = null;
				XMLFragment child = rel.getTo();
				if(child instanceof XBRLItem) {
					pchild = ((XBRLItem)child).getPeriodType();
				}
				// The enum values are compared by identity. An item end against a non-item end is
				// a mismatch, but two non-item ends are both null and are not reported.
				if(pparent != pchild) {
					comp.addException(new EFMCalculationPeriodTypeMismatch(rel));
				}
			}
		}

		return comp;
	}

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
	 *
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getStandardResourceNodeNames()
	 */
	@Override
	public Collection<QName> getStandardResourceNodeNames() {
		// A new empty collection on every call, so calculation links accept no resource node
		// names.
		return new EmptyCollection<>();
	}

	/**
	 * @return Empty - this linkbase does not put constraints on roles of it's resources.
	 * @see com.elbeno.xbrl.om.exLinks.XBRLExtendedLink#getStandardDefinedRolesOnResources()
	 */
	@Override
	public Collection<String> getStandardDefinedRolesOnResources() {
		return new EmptyCollection<>();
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
	public CalculationLinkbase clone() {
		// The copy is neither rooted nor owned; clone(DTSContainer) places the duplicate in a
		// container.
		return new CalculationLinkbase(this);
	}

	/**
	 * Duplicates this linkbase into <b>container</b>.
	 *
	 * @param container The container that will hold duplicate.
	 *
	 * @return The duplicate of this linkbase.
	 */
	@Override
	public CalculationLinkbase clone(DTSContainer container) {
		return new CalculationLinkbase(container, this);
	}
}
