/*
 * Checks, for the 2019, 2020 and 2021 validations only, that numeric facts use the unit the UTR
 * processor gives for their concept and reference unit, with EUR from ISO 4217 as the reference
 * for monetary concepts. Facts are grouped by concept name and context. A group passes when at
 * least one of its facts uses the expected unit, and each failing group yields one error naming a
 * fact of that group.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFFactError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.utr.UTRProcessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ESEF_RTS_II_p1 extends ESEFRule {
	public static final String RULE_CODE="RTS Annex II Par 1";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Report currency";
	}

	@Override
	public String getRuleDescription() {
		return "All monetary items are reported with a declared currency.";
	}
	
	/**
	 * A new QName is built on each call; monetary facts are always compared against this unit,
	 * whatever currency they declare.
	 */
	private QName getReferenceMonetaryUnit(){
		return new QName("http://www.xbrl.org/2003/iso4217", "EUR");
	}

	@Override	
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		XBRLValidationReport result=new XBRLValidationReport(container);
		if(getProcessor().isValidating2021() || processor.isValidating2020() || processor.isValidating2019()){
			final UTRProcessor utr=(UTRProcessor) container.getProcessor("UTR");
			final XBRLInstance instance=container.getUnderEvaluationInstance();
			
			final Map<ComposedKey, Boolean> factKeyToreferenceUnitIsValid=new HashMap<ComposedKey, Boolean>();
			if(instance!=null){
				instance.getInstanceRootNode().forEachFactUnsafe(new XBRLInstanceRootNode.ForEachFact() {
					@Override
					public void withFact(XBRLFact fact) {
						if(fact instanceof XBRLFactNumeric){
							XBRLFactNumeric numeric=(XBRLFactNumeric) fact;
							XMLElementDefinition xCon=numeric.getElementDefinition();
							XBRLUnit localUnit=numeric.getUnit();
							QName referenceUnit;
							if(xCon.getType().isDerivedFrom(XBRLXSDTypeDefinition.monetaryItemType)){
								referenceUnit=getReferenceMonetaryUnit();
							}else{
								// For non-monetary facts the fact's own first numerator is the
								// reference, so the check compares the fact's unit with the UTR
								// unit for that measure.
								Collection<QName> localUnitNumerators=localUnit.getNumerator();
								referenceUnit=localUnitNumerators.iterator().next();
							}
							XBRLUnit xRefUnit=utr.getUnit((XBRLItem) xCon, referenceUnit);
							// When the UTR processor returns no unit for this concept and
							// reference, the fact stays out of the map and so can produce no
							// error.
							if(xRefUnit!=null)
							{
								ComposedKey ck=new ComposedKey(numeric);
								Boolean isTraceUnitValidated=factKeyToreferenceUnitIsValid.get(ck);
								// The first fact of a key records whether its unit matches; a
								// later matching fact turns a false into true, and a true is never
								// set back. For example, an EUR fact and a USD fact for the same
								// monetary concept and context leave the key true in either order.
								if (isTraceUnitValidated != null && !isTraceUnitValidated && xRefUnit.equals(localUnit) ){
									// also an inconsistent fact may be present
									factKeyToreferenceUnitIsValid.put(ck, Boolean.TRUE);
								}else if(isTraceUnitValidated==null){
									factKeyToreferenceUnitIsValid.put(ck, localUnit.equals(xRefUnit));
								}
							}
						}
					}
				});
				for(Map.Entry<ComposedKey, Boolean> entry:factKeyToreferenceUnitIsValid.entrySet()){
					if(!entry.getValue()){
						// HashMap keeps the first key object it stored for equal keys, so the fact
						// named is the first one seen for that concept and context.
						result.addInconsistency(new ESEF_RTS_IIp1_Error(entry.getKey().fact, "Fact reported for other than the declared currency", this));
					}
				}
			}
			
		}
		return result;
	}

	/**
	 * Equality and hash use only the concept name and context; fact is carried so the error can
	 * point at a fact, and it is ignored when comparing.
	 */
	private static class ComposedKey{
		QName concept;
		XBRLContext context;
		XBRLFactNumeric fact;
		public ComposedKey(XBRLFactNumeric xFact) {
			this.fact=xFact;
			concept=xFact.getNodeName();
			context=xFact.getContext();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((concept == null) ? 0 : concept.hashCode());
			result = prime * result + ((context == null) ? 0 : context.hashCode());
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
			if (concept == null) {
				if (other.concept != null)
					return false;
			} else if (!concept.equals(other.concept))
				return false;
			if (context == null) {
				if (other.context != null)
					return false;
			} else if (!context.equals(other.context))
				return false;
			return true;
		}
		
	}
	
	
	public static class ESEF_RTS_IIp1_Error extends ESEFFactError{
		public ESEF_RTS_IIp1_Error(XBRLFactNumeric fact, String errorMessage, ESEF_RTS_II_p1 rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.factsWithOtherThanDeclaredCurrencyOnly, errorMessage, fact, rule);
		}
	}	
}
