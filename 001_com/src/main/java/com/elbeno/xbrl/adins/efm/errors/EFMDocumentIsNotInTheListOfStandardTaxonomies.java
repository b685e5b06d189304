/*
 * Builds the error for a document URI that is not on the supported standard taxonomy list from EFM
 * rule 6.22. The URI is joined into the message directly, so a null URI prints as "null".
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.net.URI;

public class EFMDocumentIsNotInTheListOfStandardTaxonomies extends
		EFMValidationException
{
	private static final long	serialVersionUID	= 8396017139244216749L;

	public EFMDocumentIsNotInTheListOfStandardTaxonomies(URI documentURI)
	{
		super(62202, "Document URI " + documentURI + " is not in the "
				+ "list of supported documents. EFM Rule 6.22 states "
				+ "that there is a list of Supported Versions "
				+ "of XBRL Standard Taxonomies in an XML file");

	}
}
