/*
 * Exception raised for a URI whose fragment is not a shorthand XPointer; the message embeds the
 * URI and uses error number 60306.
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.net.URI;

public class EFMURIFragmentMustBeShorthandXPointer extends EFMValidationException
{

	private static final long serialVersionUID = 3763489186092101481L;
	
	public EFMURIFragmentMustBeShorthandXPointer(URI uri) {
		super (60306, "The URI " + uri + " must contain a shorthand xpointer. The content after the # sign is not " +
				"accepted by rule 6.3.6 of the EFM Manual");
	}

}
