/*
 * Checks every concept in the container for an ID-typed attribute named "id" that the concept's
 * complex type marks as prohibited, and collects the findings in a new report. validate walks
 * container.getConcepts() and passes each concept, together with the one shared report, to
 * validateElement. validateElement adds one inconsistency for each matching attribute use. The
 * nested inconsistency class puts the concept's name into the message and keeps the concept so
 * that callers can retrieve it.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.AttributeUse;
import com.saxonica.ee.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaType;

public class FRTA_2_1_8 extends FRTA_rule {

    

    
    public static class FRTA_2_1_8_Inconsistency extends FRTAValidationInconsistency 
    {
	/**
	 * The single %s is filled with the concept's name, rendered by XMLTools.qnameToString3.
	 */
	public static final String FRTACode_2_1_8 =
		 "Concept %s MUST NOT prohibit the id attribute inherited from a base type.";
		
		private XMLElementDefinition element;
		
	
	
		public FRTA_2_1_8_Inconsistency(XMLElementDefinition xd, QualityCheck<QualityProcessor> frtaRule)
		{
		    // The message is formatted before the element is stored, because the superclass
		    // constructor has to run first.
		    super(String.format(FRTA_2_1_8_Inconsistency.FRTACode_2_1_8,XMLTools.qnameToString3(xd.getQName())),frtaRule
			    );
		  
		   
		    this.element = xd;
		}
		
		 public XMLElementDefinition getElement() {
		    return element;
		}
		
		    
	

    }



    @Override
    public String getRuleCode() {
	return "2.1.8";
    }

    @Override
    public String getRuleName() {
	
	return "A concept must not prohibit the id attribute inherited from a base type.";
    }

    @Override
    public String getRuleDescription() {
	return "All XBRL item types (section 4.3 [XBRL]) define an optional id attribute, and rule 2.3.9 below requires that \"Tuple content models must include an optional local attribute with name 'id' and type ID.\" "
		+ "Concepts based on one of these XBRL types may use a restriction of that base type but must not prohibit the id attribute in doing so.";    
    }

    @Override
    public XBRLValidationReport validate(QualityProcessor processor) {
	DTSContainer container = processor.getContainer();
	
	XBRLValidationReport report = new XBRLValidationReport(container);
	
	Iterator<XMLElementDefinition> itElements = GeneralIterable.asIterator(container.getConcepts()).iterator();

	while(itElements.hasNext())
	{
		XMLElementDefinition xd = itElements.next();
		// check if we need to report errors on it
		validateElement(xd,report);
	}
	
	return report;
    }

    private void validateElement(
		XMLElementDefinition xd,
		XBRLValidationReport report) {
	
	// Concepts are filtered twice: a simple type returns at once, and a complex type that is not a
	// UserComplexType also returns without a report, so only user-defined complex types are
	// examined.
	SchemaType st = xd.getType().getXSDType();
	
	if (!st.isComplexType())
	{
		return;
	}
	
	UserComplexType uct = null;
	
	if (st instanceof UserComplexType)
	{
		uct = (UserComplexType) st;
	}
	else
	{
		return;
	}
	
	List<AttributeUse> attributes = uct.getAttributeGroup().getAttributeUses();
	
	for (AttributeUse au : attributes)
	{
		// All three tests must pass: the use is prohibited, its declared type is an ID type, and
		// its display name equals the plain string "id". A prohibited "id" of a non-ID type is
		// therefore not reported.
		if (au.isProhibited() && au.getAttributeDeclaration().getType().isIdType() && "id".equals(au.getDisplayName()))
		{
			FRTA_2_1_8_Inconsistency fr = new FRTA_2_1_8_Inconsistency(xd, this);
			report.addInconsistency(fr);
		}
		
	}
        
    }

    @Override
    public boolean isMust() {
	return true;
    }

    @Override
    public boolean isPersist() {
	return false;
    }

    @Override
    public Approach getApproach() {
	return Approach.Auto;
    }

}
