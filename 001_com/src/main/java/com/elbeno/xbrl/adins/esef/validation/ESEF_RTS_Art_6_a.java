/*
 * Reports one inconsistency when the instance under evaluation holds no facts at all, and nothing
 * when there is no such instance.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

public class ESEF_RTS_Art_6_a extends ESEFIxRule{
	public static final String RULE_CODE="RTS Article 6 a)";
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Check completness of iXBRL report";
	}

	@Override
	public String getRuleDescription() {
		return "Check that the iXBRL report contains inline XBRL tags";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		XBRLValidationReport report=new XBRLValidationReport(container);
		// A one-element array lets the anonymous callback clear the flag, since captured locals
		// must be effectively final; it stays true only if withFact is never called.
		final boolean[] fireError={true};
		XBRLInstance instance=container.getUnderEvaluationInstance();
		// With no instance under evaluation the rule returns an empty report instead of flagging
		// missing tags.
		if (instance == null)
			return report;
		XBRLInstanceRootNode root=instance.getInstanceRootNode();
		root.forEachFactUnsafe(new XBRLInstanceRootNode.ForEachFact() {
			@Override
			public void withFact(XBRLFact fact) {
				fireError[0]=false;		//at least one fact is present
			}
		});
				
		if(fireError[0])
			report.addInconsistency(new ESEF_RTS_Art_6_a_Error(this));
		
		return report;
	}

	public static class ESEF_RTS_Art_6_a_Error extends ESEFValidationInconsistency{
		/**
		 * The same single message serves as the constructor text and as the linkable message.
		 */
		private static String[] messages={"The report contains no inline XBRL tags"};
		public ESEF_RTS_Art_6_a_Error(ESEF_RTS_Art_6_a rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.noInlineXbrlTags, messages[0],rule);
		}
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider kk, LabelsProvider labels) {
			return messages[0];
		}
	}
}
