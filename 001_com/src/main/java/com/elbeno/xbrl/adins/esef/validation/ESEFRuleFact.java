/*
 * Runs a rule over every fact of the instance under evaluation, passing each fact to validateFact
 * along with a single report created per validate call.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

public abstract class ESEFRuleFact extends ESEFRule{

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		DTSContainer container=processor.getContainer();
		final XBRLValidationReport report=new XBRLValidationReport(container);
		
		XBRLInstance ins=container.getUnderEvaluationInstance();
		// If there is no instance under evaluation, an empty report is returned.
		if(ins!=null){
			XBRLInstanceRootNode root=ins.getInstanceRootNode();
			
			root.forEachFactUnsafe(new XBRLInstanceRootNode.ForEachFact() {				
				@Override
				public void withFact(XBRLFact fact) {
					validateFact(fact,report);
				}
			});
		}
		
		return report;
	}
	
	
	/**
	 * Findings go into the report argument, and validate returns that report after the last fact.
	 */
	protected abstract void validateFact(XBRLFact fact, XBRLValidationReport report); 

}
