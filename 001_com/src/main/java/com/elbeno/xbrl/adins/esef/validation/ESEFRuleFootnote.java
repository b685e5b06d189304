/*
 * Runs a rule over every extended link of the instance root under evaluation, handing each link to
 * validateFootnoteLink with one report created per validate call.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.util.GeneralIterable;

public abstract class ESEFRuleFootnote extends ESEFRule{
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		DTSContainer container=processor.getContainer();
		final XBRLValidationReport report=new XBRLValidationReport(container);
		
		XBRLInstance ins=container.getUnderEvaluationInstance();
		// Without an instance under evaluation nothing is checked, and the report stays empty.
		if(ins!=null){
			XBRLInstanceRootNode root=ins.getInstanceRootNode();

			for(XBRLExtendedLink l:GeneralIterable.asIterator(root.getExtendedLinks())){
				validateFootnoteLink(l,report);
			}
		}

		return report;
	}

	
	/**
	 * Implementations add their findings to the report argument.
	 */
	protected abstract void validateFootnoteLink(XBRLExtendedLink exlink, XBRLValidationReport report); 

}
