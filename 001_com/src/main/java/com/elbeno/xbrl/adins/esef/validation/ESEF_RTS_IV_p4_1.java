/*
 * Flags extension concepts that repeat an IFRS core concept. Items whose namespace ESEFProcessor
 * treats as IFRS are indexed by local name, balance type and period type, then each extension item
 * is looked up by the same key. The namespace takes no part in the key, so a match means the same
 * local name with equal balance and period types. Each match adds one error naming both concepts.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ESEF_RTS_IV_p4_1 extends ESEFIxRule {
	public static final String RULE_CODE="RTS Annex IV Par 4 (a)";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Check for duplicate concept definitions";
	}

	@Override
	public String getRuleDescription() {
		return "Extension elements must not duplicate the existing elements from the core taxonomy and be identifiable";
	}
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		XBRLValidationReport result=new XBRLValidationReport(container);
		Map<ComposedKey,XMLElementDefinition> hashable=new HashMap<ComposedKey, XMLElementDefinition>();
		Iterator<XMLElementDefinition> concepts=container.getConcepts();
		while(concepts.hasNext()){
			XMLElementDefinition xCon=concepts.next();
			if(xCon instanceof XBRLItem){
				XBRLItem item=(XBRLItem) xCon;
				ComposedKey ck=new ComposedKey(item);
				// Only IFRS namespaces are indexed, although a key is built for every item; when
				// two core items share a key, the later one from the iterator replaces the
				// earlier, so only that one can be cited.
				if (ESEFProcessor.isIFRSNamespace(item.getQName().getNamespaceURI()))
					hashable.put(ck, xCon);
			}
		}
		Set<XMLElementDefinition> extensionConcepts=processor.getExtensionConcepts();
		// Extension concepts that are not XBRLItem instances are skipped.
		for(XMLElementDefinition xCon:extensionConcepts){
			if(xCon instanceof XBRLItem){
				XBRLItem item=(XBRLItem) xCon;
				ComposedKey ck=new ComposedKey(item);
				XMLElementDefinition mapped=hashable.get(ck);
				// For example, an extension Revenue with credit balance and duration period
				// matches a core Revenue only if that core item also has credit and duration; an
				// instant period on either side gives no match.
				if(mapped!=null)
					result.addInconsistency(new ESEF_RTS_IVp4_1_Error(mapped, xCon, this));
			}
		}
		return result;
	}

	/**
	 * Balance and period types are compared by identity, as enum constants compare, and a null
	 * local name equals only another null.
	 */
	private static class ComposedKey{
		String localName;
		XBRLItem.PeriodType pType;
		XBRLItem.BalanceType bType;
		public ComposedKey(XBRLItem item) {
			localName=item.getQName().getLocalPart();
			bType=item.getBalance();
			pType=item.getPeriodType();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((bType == null) ? 0 : bType.hashCode());
			result = prime * result + ((localName == null) ? 0 : localName.hashCode());
			result = prime * result + ((pType == null) ? 0 : pType.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ComposedKey other = (ComposedKey) obj;
			if (bType != other.bType)
				return false;
			if (localName == null) {
				if (other.localName != null)
					return false;
			} else if (!localName.equals(other.localName))
				return false;
			if (pType != other.pType)
				return false;
			return true;
		}
		
	}
	public static class ESEF_RTS_IVp4_1_Error extends ESEFValidationInconsistency{
		private static String[] messages={"Concept \"%1$s\" is a duplicate of the core concept \"%2$s\""};
		XMLElementDefinition duplicate;
		XMLElementDefinition core;
		public ESEF_RTS_IVp4_1_Error(XMLElementDefinition core, XMLElementDefinition duplicate, ESEF_RTS_IV_p4_1 rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.extensionElementDuplicatesCoreElement, ESEF_RTS_IVp4_1_Error.getMessage(core, duplicate), rule);
			this.core=core;
			this.duplicate=duplicate;
		}
		/**
		 * The message quotes the duplicate first and the core concept second, the reverse of the
		 * constructor's parameter order.
		 */
		private static String getMessage(XMLElementDefinition core, XMLElementDefinition duplicate){
			String eSelfLN=XMLTools.qnameToString3(duplicate.getQName());
			String hashtariLN=XMLTools.qnameToString3(core.getQName());
			String message=String.format(ESEF_RTS_IVp4_1_Error.messages[0], eSelfLN, hashtariLN);
			return message;
		}
		
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider kk, LabelsProvider labels) {
			return ESEF_RTS_IVp4_1_Error.getMessage(core, duplicate);
		}
	}
	
}
