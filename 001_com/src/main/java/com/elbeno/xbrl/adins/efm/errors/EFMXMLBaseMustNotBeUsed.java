/*
 * Exception raised when a document carries an xml:base attribute, with error number 60311; docUri
 * must be non-null because its toString is called directly.
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.net.URI;

public class EFMXMLBaseMustNotBeUsed extends EFMValidationException
{

	private static final long serialVersionUID = 2499625268095757305L;

	public EFMXMLBaseMustNotBeUsed(URI docUri) {
		super (60311, "The document " + docUri.toString() + " contains an xml:base attribute. Rule 6.3.11 of the EFM says " +
				"that the attribute xml:base must not appear in any Interactive Data document.");
	}
}
