/*
 * Reports a calculation 1.1 inconsistency, built on XBRLInconsistency, using the same message
 * scheme as this package's validation exceptions. These are the plain text " C11 : token - text",
 * an HTML form that links the token to the specification page, and a "calc11" processor entry in
 * the report data. The linked form reads the token from getQNameCode.
 */
package com.elbeno.xbrl.om.c11.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.util.TextTools;

import java.util.EnumMap;

public class C11ValidationInconsistency extends XBRLInconsistency implements LinkableErrorMessage {
	private String message;

	
	public C11ValidationInconsistency(C11StaticInfo.C11InconsistencyMessage errorToken, String msg) {
		
		super(720, C11StaticInfo.errorQName(errorToken), String.format(" %1$s : %2$s - %3$s", C11StaticInfo.SPEC_TOKEN, errorToken.toString(), msg));
		this.message = msg;

	}
	

	
	@Override
	public String getLinkableMessage(
			com.elbeno.xbrl.dts.KeysForFactsProvider keysForFactsProvider,
			com.elbeno.xbrl.dts.LabelsProvider labelsProvider, Object... args) {
		
		return String.format("<html> <a href=\"%4$s\">%1$s</a> : %2$s - %3$s", 
				C11StaticInfo.SPEC_TOKEN, 
				getQNameCode().getLocalPart(),
				getLinkableMessageForRule(keysForFactsProvider, labelsProvider),
				C11StaticInfo.errorDocumentHref());
		
	}
	
	/**
	 * Subclasses override this to replace the rule text; the default escapes the stored message
	 * and ignores the providers.
	 */
	protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider,
			LabelsProvider labelsProvider) {
		return TextTools.textToHTML(message);
		
	}



	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> res= super.getValidationReportData();
		res.put(XBRLValidationErrorReport.ErrorValueKey.PROCESSOR, "calc11");
		return res;
	}
	
	

}
