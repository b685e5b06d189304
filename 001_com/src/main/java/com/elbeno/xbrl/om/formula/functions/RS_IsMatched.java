/*
 * Implements is-matched, which checks that all facts in a sequence agree on one aspect. The first
 * argument holds the facts, and the second is an integer aspect code. The third is a flag, and the
 * fourth names the dimension when the aspect is DIMENSION. The first fact sets a reference value
 * in the instance fields, and each later fact is compared with it by checkAspect. The fields are
 * reset after every call.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.aspects.Aspects.AspectCode;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.functions.errors.XBRLmfeInconsistentMatchedVariableSequence;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;

public class RS_IsMatched extends XFFunction {

	private static final long serialVersionUID = 8126575727025499919L;
	
	/**
	 * Stands in when a fact neither reports the dimension nor has a default. Such facts then
	 * compare equal to each other but not to any real member.
	 */
	private final static QName dimensionValueNotReportedAndNotDefault = new QName("http://www.reportingstandard.com/specialDimensionValue", "dimensionValueIsNotReportedAndNotDefault");

	/**
	 * Per-call reference values, one per aspect; only the field for the requested aspect is set,
	 * and only between the first fact and the end of the call.
	 */
	private QName conceptNameRef = null;
	private XBRLEntity entityRef = null;
	private XBRLPeriod periodRef = null;
	private XBRLUnit unitRef = null;
	private QName dimension = null;
	
	@Override
	public Item evaluateItem(XPathContext c) throws XPathException {		
		
		SequenceIterator seqFacts = argument[0].iterate(c); // could be multiple nodes need to go through every node				
		// The numeric code is truncated to an int through BigInteger before being mapped to an
		// AspectCode.
		AspectCode c1 = AspectCode.getAspectFromCode(((NumericValue)argument[1].evaluateItem(c)).getDecimalValue().toBigInteger().intValue());
		BooleanValue onlyMatch = ((BooleanValue)argument[2].evaluateItem(c));
		QName dim = null;
		// The dimension QName is read only for the DIMENSION aspect, so the fourth argument
		// matters only then.
		if (c1 == AspectCode.DIMENSION)
			dim = XMLTools.javaxQName((QNameValue)argument[3].evaluateItem(c));
		
		// Non-fact items are skipped; a sequence with no fact at all gives FALSE.
		Item i1 = seqFacts.next();
		while (i1 != null && !(i1 instanceof XBRLFact)){
			i1 = seqFacts.next();
		}
		if (i1 == null) // if no fact in the sequence then false
			return BooleanValue.FALSE;
		
		Item i2 = seqFacts.next();
		while (i2 != null && !(i2 instanceof XBRLFact)){
			i2 = seqFacts.next();
		}
		// A single fact always matches itself, so no aspect is compared.
		if (i2 == null) // if one item in the sequence than you match yourself
			return BooleanValue.TRUE;
		
		boolean matchCheck = true;
		try {
			// With the flag false, the loop stops only when the sequence is exhausted or a
			// mismatch throws. Since checkAspect is called with false, it returns true or throws,
			// so the result is TRUE or an inconsistency error. For example, three facts sharing
			// one period under PERIOD set periodRef and then match twice.
			if (!onlyMatch.effectiveBooleanValue()){
				
				while (matchCheck && i1 != null){
						if (i1 instanceof XBRLFact)
							matchCheck = checkAspect((XBRLFact) i1, c1, dim, false);
						// Shifts the pair forward: i1 takes the fact already found and i2 reads
						// ahead. i2 may be a non-fact, which the instanceof test above skips.
						i1 = i2;
						if (i1 != null) i2 = seqFacts.next();
				}
			} else {
				// With the flag true, no aspect is compared and the result is TRUE.
				matchCheck = true;
			}
		} finally {
			// Clearing in finally resets the references even when a mismatch throws, so the next
			// call on this object starts fresh.
			this.clear();
		}
		return BooleanValue.get(matchCheck);
	}
	
	private void clear() {
		conceptNameRef = null;
		entityRef = null;
		periodRef= null;
		unitRef = null;
		dimension = null;
	}

	/**
	 * Returns the equality result when onlyMatch is true and a reference exists; otherwise it
	 * returns !onlyMatch or throws on a mismatch. Entity, period and dimension consider only item
	 * facts, and unit only numeric facts. Other facts, and aspects without a case, leave the
	 * references unchanged.
	 */
	private boolean checkAspect(XBRLFact fact, AspectCode aspect, QName dim, boolean onlyMatch) throws XPathException {
		switch (aspect){
		case CONCEPT:{
			QName tmpConceptName = fact.getNodeName();
			if (conceptNameRef == null)
				conceptNameRef = tmpConceptName;
			else {
				if (onlyMatch)
					return conceptNameRef.equals(tmpConceptName);
				else if (!conceptNameRef.equals(tmpConceptName))
						throw new XBRLmfeInconsistentMatchedVariableSequence(AspectCode.CONCEPT, this.getFormulaProcessor().getUnderEvaluationVariableSet().getResource(), conceptNameRef, tmpConceptName);
			}				
			break;
		}
		case ENTITYIDENTIFIER:{
			if (fact instanceof XBRLFactItem){
				XBRLEntity tmpEntity = ((XBRLFactItem)fact).getContext().getEntity();
				if (entityRef == null)
					entityRef = tmpEntity; 
				else {
					if (onlyMatch)
						return entityRef.equals(tmpEntity);
					else if (!entityRef.equals(tmpEntity))
							throw new XBRLmfeInconsistentMatchedVariableSequence(this.getFormulaProcessor().getUnderEvaluationVariableSet().getResource(), entityRef, tmpEntity);						
				}
			}
			break;
		}
		case PERIOD:{
			if (fact instanceof XBRLFactItem){
				XBRLPeriod tmpPeriod = ((XBRLFactItem)fact).getContext().getPeriod();
				if (periodRef == null)
					periodRef = tmpPeriod; 
				else  {
					if (onlyMatch)
						return periodRef.equals(tmpPeriod);
					else if (!periodRef.equals(tmpPeriod))
							throw new XBRLmfeInconsistentMatchedVariableSequence(this.getFormulaProcessor().getUnderEvaluationVariableSet().getResource(), periodRef, tmpPeriod);						
				}
			}
			break;
		}
		case UNIT:{
			if (fact instanceof XBRLFactNumeric){
				XBRLUnit tmpUnit = ((XBRLFactNumeric)fact).getUnit();
				if (unitRef == null)
					unitRef = tmpUnit; 
				else  {
					if (onlyMatch)
						return unitRef.equals(tmpUnit);
					else
						if (!unitRef.equals(tmpUnit))
							throw new XBRLmfeInconsistentMatchedVariableSequence(this.getFormulaProcessor().getUnderEvaluationVariableSet().getResource(), unitRef, tmpUnit);						
				}
			}
			break;
		}
		case DIMENSION:{			
			if (fact instanceof XBRLFactItem){
				XBRLFactItem factItem = (XBRLFactItem) fact;
				// The dimension value is the member QName reported in the fact's context. Failing
				// that, it is the dimension's default from the XDT processor, and failing both,
				// the sentinel. Errors from the default lookup are printed, and the value stays
				// the sentinel.
				XMLFragment dimensionFrag = (new FContext(factItem)).getDimension(dim);
				
				// check if the value equals the default, get the default value.
				QName valueOfDim = RS_IsMatched.dimensionValueNotReportedAndNotDefault;
				if (dimensionFrag != null)
					valueOfDim = dimensionFrag.getQNameValue();
				else {
					try {
						QName defaultDim = XDTProcessor.create(getDTSContainer()).getDimension(dim).getDefault();
						if (defaultDim != null)
							valueOfDim = defaultDim;						
					} catch (LicenseVerificationException e) {
						e.printStackTrace();
					} catch (XBRLValidationException e) {
						e.printStackTrace();
					}
				}
				if (this.dimension == null)
					this.dimension = valueOfDim;
				else {
					if (onlyMatch)
						return this.dimension.equals(valueOfDim);
					else
						if (!this.dimension.equals(valueOfDim))
							throw new XBRLmfeInconsistentMatchedVariableSequence(Aspects.AspectCode.DIMENSION, this.getFormulaProcessor().getUnderEvaluationVariableSet().getResource(), this.dimension, valueOfDim);						
				}
			}			
			break;
		}
		}
		
		// reference just set or value consistent
		return !onlyMatch;
	}
		
}
