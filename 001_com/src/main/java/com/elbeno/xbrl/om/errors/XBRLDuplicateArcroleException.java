package com.elbeno.xbrl.om.errors;

import java.net.URI;

/**
 * Arc Role URI is not unique in DTS
 */
public class XBRLDuplicateArcroleException extends XBRLValidationException {

	private static final long serialVersionUID = 867534637567L;

	/**
	 * @param arcrole duplicated arcrole URI
	 * @param file document where the duplicate was found
	 */
	public XBRLDuplicateArcroleException(URI arcrole,String file) {
		// Shares code 595 with the duplicate role exception.
		super(595,
						String.format(Messages.getString("XBRLDuplicateArcroleException"), arcrole.toString(),file)); //$NON-NLS-1$
	}

}
