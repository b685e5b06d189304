/*
 * Reports a fact whose context period type disagrees with the period type its concept declares,
 * raised with code 570.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

public class XBRLValidationExceptionConceptFactPeriodTypeMistmatch extends XBRLValidationException {

	public XBRLValidationExceptionConceptFactPeriodTypeMistmatch 							(XBRLFactItem factItem, XBRLContext context)
	{
		// Template arguments in order are the fact's name, its context's period type, then the
		// concept's declared period type, which is localized through the static XBRLPeriod helper.
		super (570, String.format (Messages.getString("XBRLValidationExceptionConceptFactPeriodTypeMistmatch"),
										factItem.getFriendlyName (),
										context.getPeriod ().getLocalizedPeriodType (),
										XBRLPeriod.getLocalizedPeriodType (factItem.getElementDefinition ().getPeriodType ())));
	}

	private static final long serialVersionUID = 3381825527677901102L;

}
