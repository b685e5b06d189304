/*
 * Checks every role of the definition linkbase for extended links that hold wider-narrower
 * relationships alongside relationships of any other arcrole. validate looks up the wider-narrower
 * arcrole code once and walks the definition linkbase roles from the container. For each role
 * whose base set for that code is defined, it scans the other arcroles of the same base. Each
 * other arcrole with a non-empty base set adds one ESEF_3_3_2_Error naming the role and that
 * arcrole. Without a wider-narrower arcrole type the report comes back empty.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.Iterator;

/**
 * It should be ensured that the anchoring relationships do not interfere with
 * other content in the definition linkbase.
 */
public class ESEF_3_3_2 extends ESEFRule {
	public static final String RULE_CODE = "RTS Annex IV Par 9, Par 10; G3.3.2";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Where to define the anchoring relationships";
	}

	@Override
	public String getRuleDescription() {
		return "It should be ensured that the anchoring relationships do not interfere with other content in the definition linkbase";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XBRLValidationReport rep = new XBRLValidationReport(con);

		XBRLArcroleType widerNarrover = processor.getWiderNarrowerArcroleType();
		if (widerNarrover != null) {
			Integer ma = widerNarrover.getCode();

			// for each role of definition linkbase
			Iterator<Integer> roles = con.getBaseRoleCodes(DefinitionLinkbase.lbType);
			while (roles.hasNext()) {
				Integer role = roles.next();
				DTSBase ext = con.getBase(DefinitionLinkbase.lbType, role);

				// if the role defines wNn relationships..
				if (ext.isBaseSetDefined(ma)) {
					// For example, a role with wider-narrower plus non-empty domain-member and all
					// base sets yields two inconsistencies, one per arcrole; an arcrole whose base
					// set is present but empty is not reported.
					for (Iterator<Integer> arcroles = ext.getBaseSetArcroleCodes(); arcroles.hasNext();) {
						Integer arcrole = arcroles.next();
						// and some other relationships..
						if (!arcrole.equals(ma)) {
							if (!ext.getBaseSet(arcrole).isEmpty()) {
								rep.addInconsistency(new ESEF_3_3_2_Error(con.getRoleType(role),
										con.getArcroleType(arcrole), this));
							}
						}
					}
				}
			}
		}
		return rep;
	}

	public static class ESEF_3_3_2_Error extends ESEFValidationInconsistency {

		/**
		 * The wider-narrower arcrole URI is written into the message text rather than read from
		 * the arcrole type; %1$s is the role URI and %2$s the URI of the other arcrole.
		 */
		public ESEF_3_3_2_Error(XBRLRoleType role, XBRLArcroleType arc, ESEF_3_3_2 rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.anchoringRelationshipsDefinedInElrContainingDimensionalRelationships,
					String.format(
							"Extended link %1$s contains a mix of relationships for arcrole type '"
									+ "http://www.esma.europa.eu/xbrl/esef/arcrole/wider-narrower" + "' and arcrole type '%2$s'. "
									+ "When an extended link contains relationships of the first type, other relationships are not allowed",
							role.getRoleAndArcroleURI(), arc.getRoleAndArcroleURI()),
					rule);
		}
	}
}
