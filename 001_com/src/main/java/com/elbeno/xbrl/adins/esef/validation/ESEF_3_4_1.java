/*
 * Reports each calculation extended link role in the DTS whose summation-item base set holds at
 * least one relationship, and does so only when the processor is validating 2024. validate reads
 * the processor's container, walks every calculation base by its role code and adds one
 * ESEF_3_4_1_Error per offending role. The nested error class builds the message from that role's
 * URI.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Iterator;

public class ESEF_3_4_1 extends ESEFRule {

	public static final String RULE_CODE = "G3.4.1";

	
	/** 
	 * Gets the ESEF code for this rule. 
	 */
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}
	
	/** 
	 * Gets the name of this rule. 
	 */
	@Override
	public String getRuleName() {
		return "Use of Calculation 1.1 arcrole"; 
	}

	/** 
	 * Gets a description of the rule. 
	 */
	@Override
	public String getRuleDescription() {
		return "Extension calculation linkbases SHALL use new calculation relationships defined in Calculation 1.1 specification"; 
	}
	

	//3.4.1: extension calculation linkbase uses the summation-item arcrole
	@Override
	public XBRLValidationReport validate (ESEFProcessor pros) {
		DTSContainer dtsc = pros.getContainer();
		XBRLValidationReport vRep = new XBRLValidationReport(dtsc);
		
		// The arcrole is looked up once: its code drives the defined check, and the type itself
		// fetches the relationships.
		XBRLArcroleType summationItemArcrl = dtsc.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		Integer summationItemCode = summationItemArcrl.getCode();
		
		Iterator<Integer> it = dtsc.getBaseRoleCodes(CalculationLinkbase.lbType);
		while (it.hasNext()) {
			Integer roleCode = it.next();
			DTSBase cb = dtsc.getBase(CalculationLinkbase.lbType, roleCode);
			// Both tests must pass, so a base set that is defined but empty reports nothing.
			if (cb.isBaseSetDefined(summationItemCode)) {
				if (cb.getBaseSet(summationItemArcrl).iterator().hasNext()) {
					//only reported when validating 2024
					if (pros.isValidating2024()) {
						// One inconsistency per role, however many summation-item arcs it
						// contains.
						vRep.addInconsistency(new ESEF_3_4_1_Error(dtsc.getRoleType(roleCode), this));
					}
				}
			}
		}

		return vRep;
	}
	
	public static class ESEF_3_4_1_Error extends ESEFValidationInconsistency {
		public ESEF_3_4_1_Error(XBRLRoleType rt, ESEF_3_4_1 rule) {
			// The positional %1$s is filled with the role's URI.
			super(ESEFValidationInconsistency.ESEFErrorMessage.IncorrectSummationItemArcroleUsed, String.format("Extended link %1$s contains relationships using the arcrole type 'http://www.xbrl.org/2003/arcrole/summation-item'. Extension taxonomies SHOULD use Calculations 1.1 arcrole instead.", rt.getRoleAndArcroleURI()), rule);
		}
	}
}
