/*
 * Reports every prohibited dimension-default arc found in any definition linkbase of the DTS.
 * validate walks each definition role code, fetches its base and hands it to checkBase. checkBase
 * scans the direct children of every extended link in that base. One ESEF_3_4_3_a_Error is added
 * per matching arc and names the extended link, so a link holding two such arcs is reported twice.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;

public class ESEF_3_4_3_a extends ESEFRule {

	public static final String RULE_CODE="G3.4.3 (1)";
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Override default members in the taxonomy extension";
	}

	@Override
	public String getRuleDescription() {
		return "The extension taxonomy MUST not modify (prohibit and/or override) default members assigned to dimensions by the ESEF taxonomy";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer dtsContainer = processor.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(dtsContainer);
		Iterator<Integer> roleCodes = dtsContainer.getBaseRoleCodes(DefinitionLinkbase.lbType);
		while (roleCodes.hasNext()) {
			Integer rolecode = roleCodes.next();
			DTSBase base = dtsContainer.getBase(DefinitionLinkbase.lbType, rolecode);
			checkBase(dtsContainer, base, rolecode, report);
		}
		return report;
	}

	private void checkBase(DTSContainer dtsContainer, DTSBase base, Integer rolecode, XBRLValidationReport report) {
		// The base supplies extended link codes, which are resolved to link objects through the
		// container.
		for (Iterator<Integer> elIterator=GeneralIterable.asIterator(base.getExtendedLinkCodes()).iterator(); elIterator.hasNext();) {
			Integer elCode = elIterator.next();
			XBRLExtendedLink exLink = dtsContainer.getXBRLExtendedLink(elCode.intValue());
			// Only direct children of the link are examined, with comment nodes skipped both here
			// and when advancing.
			XMLFragment child = exLink.getFirstChildNoComment();
			while (child!=null) {
				String use = child.getAttributeValue(XBRLRelationship.useQName);
				// An arc is reported only if it has both use="prohibited" and the
				// dimension-default arcrole. A prohibited arc with another arcrole passes, and so
				// does a dimension-default arc with a missing or different use; comparing against
				// the constant means an absent attribute never matches.
				if ("prohibited".equals(use)) {
					String arcrole = child.getAttributeValue(XLinkElement.arcrole);
					if (XDTProcessor.dimension_default_arcrole_URI.equals(arcrole)) {
						report.addInconsistency(new ESEF_3_4_3_a_Error(exLink,this));
					}
				}
				child = child.getNextSiblingNoComment();
			}
		}
	}

	public static class  ESEF_3_4_3_a_Error extends ESEFValidationInconsistency {
		public ESEF_3_4_3_a_Error(XBRLExtendedLink link,ESEF_3_4_3_a rule) {
			// The message names the extended link's friendly name, not the individual arc.
			super(ESEFErrorMessage.extensionTaxonomyOverridesDefaultMembers,String.format("Extended link %1$s contains a relationship that overrides an existing default member", link.getFriendlyName()),rule);
		}
	}
	
	
}
