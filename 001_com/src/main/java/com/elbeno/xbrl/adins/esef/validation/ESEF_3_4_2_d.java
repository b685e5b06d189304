/*
 * Reports non-IFRS line items not dimensionally qualified that are still tied, directly or through
 * domain-member ancestors, to all relationships outside the ESMA roles kept for such items.
 * validate runs only for 2019 or 2020 validation and only with a dimensional processor. It
 * resolves the all and domain-member arcrole codes and the three allowed role codes, then asks
 * shallNotBeHere about each candidate from getLineItemsNotDimensionallyQualified. shallNotBeHere
 * climbs the domain-member tree, so one offending ancestor marks every item below it.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Line items not dimensionally qualified that are also linked outside the
 * allowed ESMA roles.
 */
public class ESEF_3_4_2_d extends ESEFRule {
	public static final String RULE_CODE = "G3.4.2 (4)";

	@Override
	public String getRuleCode() {
		return "G3.4.2 (4)";
	}

	@Override
	public String getRuleName() {
		return "Verify line items that do not require any dimensional information";
	}

	@Override
	public String getRuleDescription() {
		return "Line items that do not require any dimensional information to tag data MUST be linked to \"Line items not dimensionally qualified\" hypercube "
				+ "in http://www.esma.europa.eu/xbrl/esef/role/esef_role-999999 declared in esef_cor.xsd";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XBRLValidationReport rep = new XBRLValidationReport(con);

		// only checked when validating 2019 or 2020
		if (!this.getProcessor().isValidating2020() && !processor.isValidating2019())
			return rep;

		XDTProcessor xdtProc = (XDTProcessor) con.getProcessor("XBRLDimensions");
		if (xdtProc == null)
			return rep;

		final int arcroleAll = xdtProc.getArcroleTypeAll().getCode();
		final int arcroleDomainMember = xdtProc.getArcroleTypeDomainMember().getCode();

		// The set holds the codes of the not-dimensionally-qualified role and the two
		// block-default-use roles for scenario and segment; relationships in these roles never
		// count against an item.
		final Set<Integer> allowedRoles = new HashSet<>();
		allowedRoles.add(con.getRoleCode(ESEFProcessor.esmaLineItemsNotDimensionalyQualifiedRole));
		allowedRoles.add(con.getRoleCode(ESEFProcessor.esmaBlockDefaultUseOfLineItemsScenario));
		allowedRoles.add(con.getRoleCode(ESEFProcessor.esmaBlockDefaultUseOfLineItemsSegment));

		FOR_CONCEPT: for (XMLElementDefinition item : processor.getLineItemsNotDimensionallyQualified()) {
			// IFRS line items are skipped
			if (ESEFProcessor.isIFRSNamespace(item.getQName().getNamespaceURI()))
				continue FOR_CONCEPT;

			if (shallNotBeHere(item, arcroleAll, arcroleDomainMember, allowedRoles))
				rep.addInconsistency(new ESEF_3_4_2_d_Error(item, this));
		}

		return rep;
	}

	/**
	 * Returns true when item has an all relationship in a role outside allowedRoles, or when any
	 * domain-member parent reached through a non-allowed role does so recursively. For example, if
	 * X is a domain member of Y in some role R and Y has an all arc in R, X is reported; if that
	 * domain-member arc sat in the not-dimensionally-qualified role it would be skipped and X
	 * could pass.
	 */
	private boolean shallNotBeHere(final XMLElementDefinition item, final int arcroleAll,
			final int arcroleDomainMember, final Set<Integer> allowedRoles) {
		// do not relate with anything else but the no dim link
		// if is true, then is also true for all its successors
		Iterator<XBRLRelationship> rels1 = item.getFromRelationships(arcroleAll);
		while (rels1.hasNext()) {
			XBRLRelationship rel = rels1.next();
			Integer role = rel.getParentXBRL().getRoleType().getCode();
			if (!allowedRoles.contains(role))
				return true;
		}

		// follow all relationships to root
		Iterator<XBRLRelationship> rels2 = item.getToRelationships(arcroleDomainMember);
		// Incoming domain-member arcs lead to parents; only arcs in roles outside allowedRoles are
		// followed, and a parent reached that way is checked with the same two steps.
		while (rels2.hasNext()) {
			XBRLRelationship rel = rels2.next();
			Integer role = rel.getParentXBRL().getRoleType().getCode();
			if (allowedRoles.contains(role))
				continue;

			XMLElementDefinition source = (XMLElementDefinition) rel.getFrom();
			if (this.shallNotBeHere(source, arcroleAll, arcroleDomainMember, allowedRoles))
				return true;
		}

		return false;
	}

	public static class ESEF_3_4_2_d_Error extends ESEFValidationInconsistency {

		private static String message = "Concept definition %1$s SHOULD not be linked with LineItemsNotDimensionallyQualifiedPlaceholder in role '[999999] Line items not dimensionally qualified'";
		private static String lmessage = "Concept definition <a href='%2$s'>%1$s</a> SHOULD not be linked with LineItemsNotDimensionallyQualifiedPlaceholder in role '[999999] Line items not dimensionally qualified'";
		private XMLElementDefinition item;

		/**
		 * Keeps the element so the linkable message can register it with the keys provider; %1$s
		 * is the qualified name and %2$s the reference.
		 */
		public ESEF_3_4_2_d_Error(XMLElementDefinition item, ESEF_3_4_2_d r) {
			super(ESEFErrorMessage.extensionTaxonomyLineItemIncorrectlyLinkedToNonDimensionallyQualifiedHypercube,
					String.format(message, XMLTools.qnameToString3(item.getQName())), r);
			this.item = item;
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysFacts, LabelsProvider labelsProvider) {
			KeysForFactsProvider.ReferenciableElement x = new KeysForFactsProvider.ReferenciableElement(this.item);
			String r = keysFacts.addElementRef(x);
			return String.format(lmessage, XMLTools.qnameToString3(this.item.getQName()), r);
		}
	}
}
