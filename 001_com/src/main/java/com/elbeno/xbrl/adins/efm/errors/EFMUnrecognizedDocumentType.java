/*
 * Exception raised for a document type outside the valid EFM set; it quotes the reported type in a
 * message with error number 60520.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMUnrecognizedDocumentType extends EFMValidationException
{

	private static final long serialVersionUID = -8517596702356717473L;
	
	public EFMUnrecognizedDocumentType(String documentType) {
		super(60520, "reported Document type is '" + documentType + "' and does not matches with valid document types for EFM.");
	}

}
