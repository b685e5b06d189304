/*
 * Reports each collected fact context whose escape flag is set although its concept type does not
 * derive from the 2022 dtr text block item type. It reads the toValidateNodes contexts inherited
 * from ESEF_2_2_7_abstract and resolves each id to its fact. After one pass it nulls the inherited
 * lists.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;

import java.util.EnumMap;


public class ESEF_2_2_7_2  extends ESEF_2_2_7_abstract {
	public static final String RULE_CODE = "G2-2-7_2";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Block tag escape for non dtrtypes:textBlockItemType";
	}

	@Override
	public String getRuleDescription() {
		return "Each fact with a datatype not dtrtypes:textBlockItemType MUST\nuse escape=”true” according to content.";
	}
	

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		if (toValidateNodes != null) {
			for (ValidationContext vc : toValidateNodes) {
				try {
					// A lookup that throws XBRLValidationException skips only this fact.
					XBRLFact fact = processor.getContainer().getUnderEvaluationInstance().getFactById(vc.factId);
					// The test is negated: text block types are left to ESEF_2_2_7_1, and here
					// only an escape flag set on any other type is reported.
					if (!(fact.getElementDefinition().getType().isDerivedFrom(XBRLXSDTypeDefinition.dtrTypesTextBlockItemType2022))) {
						if (vc.escapeValue) {
							report.addInconsistency(new ESEF_2_2_7_2_Error(0, vc.factId, this));
						}
					}
				} catch (XBRLValidationException e) {
				}
			}

			// With the lists nulled, a repeated validate call returns the same report and adds
			// nothing.
			validationTree = null;
			toValidateNodes = null;
			
		}
		
		return report;
	}


	public static class ESEF_2_2_7_2_Error extends ESEFIXBRLError {
		/**
		 * Only one message exists, so the constructor must be given n = 0.
		 */
		private static String[] values = new String[] {
				"Fact with id \"%1$s\" MUST NOT be escaped because its data type is not dtr-types:textBlockItemType",
		};

		private String factId;

		public ESEF_2_2_7_2_Error(int n, String factId, ESEF_2_2_7_2 r) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.improperApplicationOfEscapeAttribute, getMessage(n,factId), r);
			this.factId = factId;
		}
		
		public String getFactId() {
			return factId;
		}

		private static String getMessage(int n, String factId) {
			return String.format(values[n],factId);
		}

		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			// Adds the fact id under PRINCIPAL_FACT to the data the base class supplies.
			EnumMap<XBRLValidationErrorReport.ErrorValueKey,Object> r = super.getValidationReportData();

			r.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, factId);

			return r;
		}

	}


}
