/*
 * Reports each non-abstract extension item whose type derives from the monetary item type but
 * whose balance is NO_BALANCE, one error per concept; abstract items and concepts that are not
 * XBRLItem instances are never reported.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Set;

public class ESEF_RTS_IV_p4_2 extends ESEFIxRule {
	public static final String RULE_CODE="RTS Annex IV Par 4 (b)";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Check for incomplete concept definitions";
	}

	@Override
	public String getRuleDescription() {
		return "Extension concepts of monetary type must declare debit or credit in the balance type";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		XBRLValidationReport result=new XBRLValidationReport(container);
		Set<XMLElementDefinition> conSet=processor.getExtensionConcepts();
		for(XMLElementDefinition xCon:conSet){
			if (xCon instanceof XBRLItem){
				XBRLItem item=(XBRLItem)xCon;
				XBRLXSDTypeDefinition type=item.getType();
				// Both tests must hold: an abstract monetary concept without a balance passes, and
				// a concrete one with a debit or credit balance passes.
				if(type.isDerivedFrom(XBRLXSDTypeDefinition.monetaryItemType))
					if (!item.isAbstract() && item.getBalance() == XBRLItem.BalanceType.NO_BALANCE )
						result.addInconsistency(new ESEF_RTS_IVp4_2_Error(xCon, this));				
			}
		}		
		return result;
	}
	
	public static class ESEF_RTS_IVp4_2_Error extends ESEFValidationInconsistency{
		private static String[] messages={"Extension concept \"%1$s\" is monetary and is missing balance attribute"};
		/**
		 * Kept so getLinkableMessageForRule can rebuild the same message later.
		 */
		XMLElementDefinition element;
		public ESEF_RTS_IVp4_2_Error(XMLElementDefinition element, ESEF_RTS_IV_p4_2 rule){
			super(ESEFValidationInconsistency.ESEFErrorMessage.monetaryConceptWithoutBalance, ESEF_RTS_IVp4_2_Error.getMessage(element),rule);
			this.element=element;
		}
		/**
		 * Builds the text from the concept's QName through qnameToString3, so the constructor text
		 * and the linkable message are the same string.
		 */
		private static String getMessage(XMLElementDefinition def){
			String conceptName=XMLTools.qnameToString3(def.getQName());
			String message=String.format(ESEF_RTS_IVp4_2_Error.messages[0],conceptName);
			return message;
		}
		
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider kk, LabelsProvider labels) {
			return ESEF_RTS_IVp4_2_Error.getMessage(element);
		}
	}
	
}
