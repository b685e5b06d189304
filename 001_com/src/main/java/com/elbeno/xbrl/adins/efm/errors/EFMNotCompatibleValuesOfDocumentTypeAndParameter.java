/*
 * Reports a document type that does not fit the submissionType parameter, quoting both values in
 * the message, under code 60520.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMNotCompatibleValuesOfDocumentTypeAndParameter extends EFMValidationException {

	private static final long serialVersionUID = 879646855008384701L;

	public EFMNotCompatibleValuesOfDocumentTypeAndParameter(String documentType, String submissionType) {
		super(60520, "Document type is '"+documentType+"' and parameter 'submissionType' "
				+"value is '"+submissionType+"' both are not compatible.");
	}

}
