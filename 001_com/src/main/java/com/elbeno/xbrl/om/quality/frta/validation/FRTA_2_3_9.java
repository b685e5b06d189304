/*
 * Reports every tuple whose type does not declare, locally in that same type, an ID-typed
 * attribute named "id". validate passes each tuple declaration, along with one shared report, to
 * validateElement. validateElement starts from validId = false and sets it to true only when an
 * attribute use of a UserComplexType meets every condition. It adds at most one inconsistency per
 * tuple. The nested inconsistency class formats the tuple's name into the message and keeps the
 * tuple.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.saxonica.ee.schema.AttributeDecl;
import com.saxonica.ee.schema.AttributeGroupDecl;
import com.saxonica.ee.schema.AttributeUse;
import com.saxonica.ee.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaType;

public class FRTA_2_3_9 extends FRTA_rule {

    

    
    public static class FRTA_2_3_9_Inconsistency extends FRTAValidationInconsistency 
    {
	/**
	 * The positional %1$s is filled with the tuple's name rendered by XMLTools.qnameToString3.
	 */
	public static final String FRTACode_2_3_9 =
	 "Tuple content model of %1$s MUST include an optional local attribute with name \"id\" and type ID.";
		
		private XBRLTuple tuple;
		
	
	
		public FRTA_2_3_9_Inconsistency(XBRLTuple tuple, QualityCheck<QualityProcessor> R_2_3_9)
		{
		    super(String.format(FRTA_2_3_9_Inconsistency.FRTACode_2_3_9,XMLTools.qnameToString3(tuple.getQName())),R_2_3_9);
		  
		    this.tuple = tuple;
		}

		public XBRLTuple getTuple() {
		    return tuple;
		}
	    

    }



    @Override
    public String getRuleCode() {
	return "2.3.9";
    }

    @Override
    public String getRuleName() {
	return "Tuple content models must include an optional local attribute with name 'id' and type ID.";
    }

    @Override
    public String getRuleDescription() {
	return "Tuples occurring in instances must be allowed to have an id attribute, to allow footnotes to tuples."; 
    }

    @Override
    public XBRLValidationReport validate(QualityProcessor processor) {
	DTSContainer container = processor.getContainer();
	
	XBRLValidationReport report = new XBRLValidationReport(container);
	
	Iterator<XBRLTuple> itTuples = GeneralIterable.asIterator(container.getTupleDeclarations()).iterator();

	while(itTuples.hasNext())
	{
		XBRLTuple xt = itTuples.next();
		// check if we need to report errors on it
		validateElement(xt,report,container);
	}
	
	return report;
    }

    private void validateElement(
		XBRLTuple tuple,
		XBRLValidationReport report, DTSContainer container) {
	
	XBRLXSDTypeDefinition type = tuple.getType();
	
	
	// Starting at false means any tuple not positively shown to have a valid id is reported,
	// including tuples with a simple type or with a complex type that is not a UserComplexType.
	boolean validId = false;
	
	SchemaType st = type.getXSDType();
	
	if (st.isComplexType())
	{
		UserComplexType uct = null;
		
		if (st instanceof UserComplexType)
		{
			uct = (UserComplexType) st;
		
			AttributeGroupDecl ag = uct.getAttributeGroup();
		
			List<AttributeUse> aus = ag.getAttributeUses();
			
		
		
		
			for (AttributeUse au : aus)
			{
		
				AttributeDecl ad = au.getAttributeDeclaration();
			
				// The declaration's containing complex type is compared with the tuple's own type
				// below; a null value counts as not local and cannot satisfy the check.
				UserComplexType uct2 = ad.getContainingComplexType(); 
			
				// the id attribute must be declared locally in the tuple's own type
				if ("id".equals(au.getDisplayName()) && ad.getType().isIdType() 
					&& 
					uct2 != null &&
					uct2.equals(uct))
				{
					validId = true;
					// The first matching use settles the question, so the remaining attribute uses
					// are not examined.
					break;
				}
		
			}
		}
		
	}
	// Example: a tuple whose type is a UserComplexType carrying only an inherited "id" has a
	// containing type other than uct, so validId stays false and the tuple is reported.
	if (!validId)
	{
		FRTA_2_3_9_Inconsistency fr = new FRTA_2_3_9_Inconsistency(tuple, this);
		report.addInconsistency(fr);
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
