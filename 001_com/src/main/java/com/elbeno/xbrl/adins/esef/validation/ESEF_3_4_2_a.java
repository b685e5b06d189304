package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.util.Iterator;

/**
 * In all cases, positive hypercubes are sufficient to define the dimensional
 * validation. Although in some cases it may be more efficient to apply negative
 * hypercubes, it is encouraged to use the positive hypercubes instead.
 */
public class ESEF_3_4_2_a extends ESEFRule {
	public static final String RULE_CODE = "G3.4.2 (1)";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Using notAll relationships while defining the dimensional validity of line items";
	}

	@Override
	public String getRuleDescription() {
		return "In all cases, positive hypercubes are sufficient to define the dimensional validation. Although in some cases it may be more efficient to apply negative hypercubes, it is encouraged to use the positive hypercubes instead";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XBRLValidationReport rep = new XBRLValidationReport(con);

		// Without the dimensions processor nothing is checked and an empty report is returned.
		XDTProcessor xdtProc = (XDTProcessor) con.getProcessor("XBRLDimensions");
		if (xdtProc == null)
			return rep;

		// check for use of NoAll
		XBRLArcroleType noAll = xdtProc.getArcroleTypeNotAll();
		Integer na = noAll.getCode();

		// for each role of definition linkbase
		Iterator<Integer> roles = con.getBaseRoleCodes(DefinitionLinkbase.lbType);
		while (roles.hasNext()) {
			Integer role = roles.next();
			DTSBase ext = con.getBase(DefinitionLinkbase.lbType, role);

			// if the role defines notAll relationships..
			if (ext.isBaseSetDefined(na)) {
				// One error per definition linkbase role whose notAll base set is defined,
				// whatever the number of notAll relationships in it.
				rep.addInconsistency(new ESEF_3_4_2_a_Error(con.getRoleType(role), this));
			}
		}

		return rep;
	}

	public static class ESEF_3_4_2_a_Error extends ESEFValidationInconsistency {

		public ESEF_3_4_2_a_Error(XBRLRoleType role, ESEF_3_4_2_a rule) {
			// The message names the role URI and the notAll arcrole URI.
			super(ESEFValidationInconsistency.ESEFErrorMessage.notAllArcroleUsedInDefinitionLinkbase,
					String.format("Extended link %1$s contains relationships using the arcrole type '"
							+ XDTProcessor.notAll_arcrole_URI + "'. Extension taxonomies SHOULD NOT use that arcrole.",
							role.getRoleAndArcroleURI()),
					rule);
		}
	}
}
