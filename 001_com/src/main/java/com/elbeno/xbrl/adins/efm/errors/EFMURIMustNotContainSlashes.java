/*
 * Exception raised when a URI contains slashes. It shares the EFM_URI_ERROR code with the
 * relative-URI error, so only the message text tells the two apart.
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.net.URI;

public class EFMURIMustNotContainSlashes extends EFMValidationException
{

	private static final long serialVersionUID = -3377874155263263861L;
	
	public EFMURIMustNotContainSlashes(URI uri) {
		super (EFM_URI_ERROR, "The URI " + uri + " must not contain slashes. A simple file name is OK according to " +
				"rule 6.3.6 of the EFM Manual");
	}

}
