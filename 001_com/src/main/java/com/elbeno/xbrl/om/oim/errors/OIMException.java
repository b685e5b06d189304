package com.elbeno.xbrl.om.oim.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.LinkableErrorMessage;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.util.TextTools;

import java.util.EnumMap;

import javax.xml.namespace.QName;

public abstract class OIMException extends XBRLValidationException implements LinkableErrorMessage {
	private static final long serialVersionUID = 8385305924763090453L;
	/**
	 * Holds only the caller's detail text, without the spec token and error name that the
	 * superclass message carries. getLinkableMessageForRule renders it.
	 */
	private String message ;
	
	
	public static final String documentURL2021 = "https://www.xbrl.org/Specification/xbrl-xml/REC-2021-10-13/xbrl-xml-REC-2021-10-13.html" ;
	/**
	 * token that identifies the xBRL-XML specification in error messages
	 */
	private static final String SPEC_TOKEN = "OIM-XML" ;
	
	
	/**
	 * @param message
	 * @return a qualified name for an exception message based on the value of 
	 * a message enum.  The name has the form "xbrlxe:" + message
	 */
	private static QName errorQName(OIMxmlExceptionMessage message) {
		// The local part is the enum constant's name, so renaming a constant changes the reported
		// error code.
		return new QName("https://xbrl.org/2021/xbrl-xml/error",message.toString(),"xbrlxe");
	}
	
	public OIMException(OIMxmlExceptionMessage message, String detail) { 
		super(
				730, // code for OIM
				errorQName(message),
				String.format(
						" %1$s : %2$s - %3$s", // reads something like " OIM-XML : unsupportedTuple - detail"
						SPEC_TOKEN, 
						message.toString(),  
						detail
				)
		) ;
		
		// Kept apart so the linkable message can rebuild the prefix with a link instead of
		// repeating the plain one.
		this.message = detail;
	}

	
	/**
	 * @return the specification document associated with the exception.
	 */
	private static String errorDocumentHref() { return documentURL2021 ; }

	/**
	 * @see com.elbeno.xbrl.om.errors.LinkableErrorMessage#getLinkableMessage(KeysForFactsProvider, LabelsProvider, Object...)
	 */
	@Override
	public final String getLinkableMessage(KeysForFactsProvider keysForFactsProvider, LabelsProvider labeler, Object... additionalInfo) {
		final String friendlyExceptionName =  getQNameError().getLocalPart() ; // local part of the error name
		final String message = getLinkableMessageForRule(keysForFactsProvider, labeler) ;
		// Indexes are positional: %4$s is the href and %1$s the link text, e.g. "<html> <a
		// href=...>OIM-XML</a> : unsupportedTuple - detail".
		return String.format( 
				"<html> <a href=\"%4$s\">%1$s</a> : %2$s - %3$s",	
				SPEC_TOKEN, friendlyExceptionName, message, // the spec token is the link text
				errorDocumentHref()
		) ;		
	}

	//
	// subclasses may override this to give a rule specific message.
	//
	protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider,LabelsProvider labeler) {
		// Converted for HTML because the result is embedded in the markup built by
		// getLinkableMessage.
		return TextTools.textToHTML(message) ;
	}

	/**
	 * @see com.elbeno.xbrl.om.errors.XBRLValidationException#getValidationReportData()
	 */
	@Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
		final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> answer = super.getValidationReportData();
		// Replaces any PROCESSOR value set by the superclass. Subclasses add their own keys after
		// calling this.
		answer.put (  XBRLValidationErrorReport.ErrorValueKey.PROCESSOR,  "oim") ;
		
		return answer ;
	}

	/**
	 * error codes of the xBRL-XML specification
	 */
	protected enum OIMxmlExceptionMessage {
		inconsistentDimensionsContainer,
		nonDimensionalSegmentScenarioContent,
		nonStandardFootnoteResourceRole,
		nonStandardRoleDefinitionNotInDTS,
		unexpectedContextContent,
		unlinkedFootnoteResource,
		unsupportedComplexTypedDimension,
		unsupportedExternalRoleRef,
		unsupportedFraction,
		unsupportedLinkbaseReference,
		unsupportedTuple,
		unsupportedXmlBase,
		unsupportedZeroPrecisionFact,
		;
	}
}
