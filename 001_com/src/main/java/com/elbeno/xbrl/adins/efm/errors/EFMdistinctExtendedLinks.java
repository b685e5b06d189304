/*
 * Exception raised when one linkbase holds extended link elements with two different qualified
 * names; it is reported with error number 60907.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;

import javax.xml.namespace.QName;

public class EFMdistinctExtendedLinks extends EFMValidationException
{

	private static final long serialVersionUID = -7541052367319478363L;

	public EFMdistinctExtendedLinks(XBRLLinkbase docUri, QName extendedLink1, QName extendedLink2)
	{
		// docUri holds the linkbase itself. Its document URI and both names, each formatted by the
		// inherited qName helper, go into the message.
		super (60907, "Linkbase at " + docUri.getDocumentURI () + " contains distinct extended links of types " +
				qName(extendedLink1) + " and " + qName(extendedLink2) + ". " +
				"EFM Rule 6.9.7 states that all extended link elements in a single linkbase must have the same namespace and " +
				"local name.");
	}	

}
