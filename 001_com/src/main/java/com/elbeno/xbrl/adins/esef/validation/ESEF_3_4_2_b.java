/*
 * Flags hypercube uses whose openness does not suit their kind: an open use with arcrole type 1,
 * reported as a positive hypercube, and a closed use with arcrole type 2, reported as a negative
 * one. validate visits every primary item of the dimensional processor, each base it is used in
 * and each hypercube use in that base. It passes uses to test once, through a shared set of
 * processed uses, since several primary items may reach the same use. test skips uses in the ESMA
 * line-items-not-dimensionally-qualified role and adds at most one error per use. With no
 * dimensional processor the report is empty.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Although in some cases it may be more efficient to apply negative hypercubes,
 * it is encouraged to use the positive hypercubes instead
 */
public class ESEF_3_4_2_b extends ESEFRule {
	public static final String RULE_CODE = "G3.4.2 (2)";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Using open positive hypercubes while defining the dimensional validity of line items";
	}

	@Override
	public String getRuleDescription() {
		return "Although in some cases it may be more efficient to apply negative hypercubes, it is encouraged to use the positive hypercubes instead";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XBRLValidationReport rep = new XBRLValidationReport(con);

		XDTProcessor xdtProc = (XDTProcessor) con.getProcessor("XBRLDimensions");
		if (xdtProc == null)
			return rep;

		// Remembers which uses test has already seen; whether two uses count as the same follows
		// XDTHypercubeUse equality.
		HashSet<XDTHypercubeUse> processedHypers = new HashSet<>();
		// for each primary item
		for (Iterator<QName> it = GeneralIterable.asIterator(xdtProc.getPrimaryItems()).iterator(); it.hasNext();) {
			QName primaryItemQName = it.next();
			XDTPrimaryItem primaryItem = xdtProc.getPrimaryItem(primaryItemQName);

			// for each of its base
			for (DTSBase b : GeneralIterable.asIterator(primaryItem.getBases())) {
				// get hypercubes
				for (XDTHypercubeUse use : GeneralIterable.asIterator(primaryItem.getHypercubes(b))) {
					// test open positive hypercubes usage
					if (!processedHypers.contains(use)) {
						test(use, rep, processor);
						processedHypers.add(use);
					}
				}
			}
		}

		return rep;
	}

	private void test(XDTHypercubeUse use, XBRLValidationReport rep, ESEFProcessor processor) {

		XBRLRoleType role = use.getUseBase().getRole();
		// Uses whose base role URI equals the ESMA not-dimensionally-qualified role are exempt
		// from both checks.
		if(processor.getEsmaLineItemsNotDimensionalyQualifiedRole().equals(role.getRoleAndArcroleURI()))
			return;
		// open positive hypercube
		if (use.getArcroleType() == 1 && use.isOpen()) {
			rep.addInconsistency(new ESEF_3_4_2_b_Error(0, use.getUseBase().getRole(), use.getQName(), this));
			return;
		}

		// closed negative hypercube
		if (use.getArcroleType() == 2 && use.isClosed()) {
			rep.addInconsistency(new ESEF_3_4_2_b_Error(1, use.getUseBase().getRole(), use.getQName(), this));
			return;
		}
	}

	public static class ESEF_3_4_2_b_Error extends ESEFValidationInconsistency {

		private static String[] messages = new String[] {
				"Extended link %1$s contains an open positive hypercube '%2$s'. Consider turning it to closed hypercube.",
				"Extended link %1$s contains a closed negative hypercube '%2$s'. Consider turning it to open hypercube." };

		/**
		 * code selects both the message template and the error kind: 0 for the open positive case,
		 * 1 for the closed negative case. test passes no other values, and any non-zero code picks
		 * the closed negative kind while indexing messages[code].
		 */
		public ESEF_3_4_2_b_Error(int code, XBRLRoleType role, QName hypercube, ESEF_3_4_2_b rule) {
			super(code == 0
					? ESEFValidationInconsistency.ESEFErrorMessage.openPositiveHypercubeInDefinitionLinkbase
					: ESEFValidationInconsistency.ESEFErrorMessage.closedNegativeHypercubeInDefinitionLinkbase,
					String.format(messages[code], role.getRoleAndArcroleURI(), XMLTools.qnameToString3(hypercube)),
					rule);
		}
	}
}
