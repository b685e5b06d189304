package com.elbeno.xbrl.om.errors;

import java.net.URI;

/**
 * Role URI is not unique in DTS
 */
public class XBRLDuplicateRoleException extends XBRLValidationException {

	private static final long serialVersionUID = 81421972603705525L;

	/**
	 * @param Role duplicated role URI
	 * @param file document where the duplicate was found
	 */
	public XBRLDuplicateRoleException(URI Role,String file) {
		// Shares code 595 with the duplicate arcrole exception.
		super(595,
						String.format(Messages.getString("XBRLDuplicateRoleException"), Role.toString(),file)); //$NON-NLS-1$
	}

}
