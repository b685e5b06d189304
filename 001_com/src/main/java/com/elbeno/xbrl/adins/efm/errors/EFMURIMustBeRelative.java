/*
 * Exception raised when a URI is not relative. It is reported under the shared EFM_URI_ERROR code,
 * with the URI embedded in the message.
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.net.URI;

public class EFMURIMustBeRelative extends EFMValidationException
{

	private static final long serialVersionUID = -1656236410128292781L;
	
	public EFMURIMustBeRelative(URI uri) {
		super (EFM_URI_ERROR, "The URI " + uri + " must be relative. A simple file name is OK according to " +
				"the rule 6.3.6 of the EFM Manual");
	}

}
