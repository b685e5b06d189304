/*
 * Runs a rule over every context of the instance under evaluation, handing each context to
 * validateContext together with one report created per validate call.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;

public abstract class ESEFRuleContext extends ESEFRule{
	
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		DTSContainer container=processor.getContainer();
		final XBRLValidationReport report=new XBRLValidationReport(container);
		
		XBRLInstance ins=container.getUnderEvaluationInstance();
		// With no instance under evaluation, the empty report is returned.
		if(ins!=null){
			XBRLInstanceRootNode root=ins.getInstanceRootNode();

			root.forEachContextUnsafe(new XBRLInstanceRootNode.ForEachContext() {				
				@Override
				public void withContext(XBRLContext context) {
					validateContext(context,report);
				}
			});
		}
		
		return report;
	}

	
	/**
	 * Implementations record findings by adding to the report passed in, which validate then
	 * returns.
	 */
	protected abstract void validateContext(XBRLContext context, XBRLValidationReport report); 

}
