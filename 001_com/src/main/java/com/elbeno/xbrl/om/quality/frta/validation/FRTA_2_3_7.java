/*
 * Reports every tuple whose type is a user-defined complex type with "all" content. validate walks
 * the tuple declarations and passes each tuple, along with one shared report, to validateElement.
 * validateElement skips simple types and complex types that are not UserComplexType instances. It
 * then adds at most one inconsistency per tuple. The nested inconsistency class formats the
 * tuple's name into the message and keeps the tuple.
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
import com.saxonica.ee.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.type.SchemaType;

public class FRTA_2_3_7 extends FRTA_rule {

    

    
    public static class FRTA_2_3_7_Inconsistency extends FRTAValidationInconsistency 
    {
	/**
	 * The positional %1$s is filled with the tuple's name rendered by XMLTools.qnameToString3.
	 */
	public static final String FRTACode_2_3_7 =
		 "Content model of tupe %1$s MUST NOT use the \"all\" compositor.";
		
		private XBRLTuple tuple;
		
	
	
		public FRTA_2_3_7_Inconsistency(XBRLTuple xt,QualityCheck<QualityProcessor> frtaRule)
		{
		    super(String.format(FRTA_2_3_7_Inconsistency.FRTACode_2_3_7,
			    XMLTools.qnameToString3(xt.getQName())),frtaRule
			    );
		  
		   
		    tuple = xt;
		}
		
		public XBRLTuple getTuple() {
		    return tuple;
		}

	

    }



    @Override
    public String getRuleCode() {
	return "2.3.7";
    }

    @Override
    public String getRuleName() {
	
	return "Tuple content models must not use the \"all\" compositor.";
    }

    @Override
    public String getRuleDescription() {
	return "The meaning of the content of an instance of a financial reporting taxonomy does not depend on the order in which the facts are expressed in the instance; the ordering is therefore arbitrary within tuples.  "
+ "Since the order does not matter, the taxonomy author loses no flexibility but processing software can be somewhat simplified if, wherever the all compositor would be used, the sequence compositor is used instead.";    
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
		XBRLTuple xt,
		XBRLValidationReport report, DTSContainer container) {
	
	XBRLXSDTypeDefinition xtype = xt.getType();
	
	SchemaType st = xtype.getXSDType();
	
	// A tuple with a simple type, or with a complex type that is not a UserComplexType, is not
	// examined, so it produces no report.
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
	
	// The decision rests only on the type's isAllContent; particles are not inspected here.
	boolean isAll = uct.isAllContent();
	
	if (isAll)
	{
		// The tuple is reported at most once, however the "all" group is arranged.
		report.addInconsistency(new FRTA_2_3_7_Inconsistency(xt,this));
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
