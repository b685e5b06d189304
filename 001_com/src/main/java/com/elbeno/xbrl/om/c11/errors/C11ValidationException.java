/*
 * Base for calculation 1.1 validation exceptions. The constructor turns an enum token and a text
 * into the error QName and a plain message of the form " C11 : token - text", and it keeps the raw
 * text for the HTML form. getLinkableMessage links the token to the specification page and takes
 * the rule text from getLinkableMessageForRule, which subclasses can override. The report data
 * gains the processor name "calc11".
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.TextTools;

import java.util.EnumMap;

public abstract class C11ValidationException extends XBRLValidationException implements LinkableErrorMessage {
	private String message;

	private static final long serialVersionUID = -68527702178246923L;
	
	protected C11ValidationException(C11StaticInfo.C11InconsistencyMessage errorToken, String msg) {
		super (519, C11StaticInfo.errorQName(errorToken), String.format(" %1$s : %2$s - %3$s", C11StaticInfo.SPEC_TOKEN, errorToken.toString(), msg));
		this.message = msg;
	}
	
	@Override
	public String getLinkableMessage(com.elbeno.xbrl.dts.KeysForFactsProvider keysForFactsProvider, 
			com.elbeno.xbrl.dts.LabelsProvider labelsProvider, Object... args) {
		
		return String.format("<html> <a href=\"%4$s\">%1$s</a> : %2$s - %3$s",  
				C11StaticInfo.SPEC_TOKEN, 
				getQNameError().getLocalPart(),
				getLinkableMessageForRule(keysForFactsProvider, labelsProvider),
				C11StaticInfo.errorDocumentHref());
	}
	

	/**
	 * The default ignores both providers and only escapes the stored text for HTML.
	 */
	protected String getLinkableMessageForRule(
			KeysForFactsProvider keysForFactsProvider,
			LabelsProvider labelsProvider) { 
		return TextTools.textToHTML(message);
	}



	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> res =  super.getValidationReportData();
		res.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "calc11");
		return res;
	}
	
	

}
